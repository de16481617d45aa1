/*
 * Checks the pds: scheme's cycle of sink, source, exists and delete through TestKernel, then the
 * fpds: scheme as seen from an endpoint inside a module that is built on disk at run time. The
 * fpds test writes a module directory and a module list, boots its own Container over that
 * directory, and reaches fpds: only through the fpdstest: endpoint. A direct fpds: request from
 * outside is expected to fail. A helper reads the header that tells whether an fpds: answer came
 * from the module's own files or from pds.
 */
package org.teldafen.dorvitor.mod.pds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.container.TestKernel;
import com.ten60.dorvitor.urii.IURRepresentation;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.teldafen.dorvitor.layer1.meta.DependencyMeta;
import org.teldafen.dorvitor.layer1.nkf.impl.NKFHelperImpl;

/**
 * pds: and fpds: from the start.
 */
public class PDSTest {
    @Test
    public void pds() throws Exception {
        // A sink answers ok, and the literal: value is what the next source returns.
        assertEquals("ok", TestKernel.run("sink pds:/p1/b literal:hello"));
        assertEquals("hello", TestKernel.run("source pds:/p1/b"));
        assertEquals("true", TestKernel.run("exists pds:/p1/b"));
        // delete answers true only while the entry exists, so a second delete of the same
        // identifier answers false.
        assertEquals("true", TestKernel.run("delete pds:/p1/b"));
        assertEquals("false", TestKernel.run("delete pds:/p1/b"));
        assertEquals("false", TestKernel.run("exists pds:/p1/b"));
        // the placeholder that exists leaves is not found
        assertEquals("false", TestKernel.run("exists pds:/p1/b"));
        assertEquals("false", TestKernel.run("delete pds:/p1/b"));
        // Sourcing a deleted entry gives an error that names both the identifier and the zone
        // global.
        assertEquals("ERROR EX_PDS_NOT_FOUND: No pds [pds:/p1/b] in zone [global]", TestKernel.run("source pds:/p1/b"));
    }

    /** fpds: requests issued by an endpoint of a test module holding res:/x, res:/dir/y */
    @Test
    public void fpds() throws Exception {
        // Everything lives under a fresh temporary directory that becomes the container's root,
        // with the module in its testmodule subfolder.
        File dir = Files.createTempDirectory("fpds").toFile();
        File module = new File(dir, "testmodule");
        new File(module, "dir").mkdirs();
        new File(module, "etc").mkdirs();
        // The module's own pdsConfig.xml sets the zone global, so pds: entries sunk from outside
        // are visible through fpds: inside the module.
        Files.writeString(new File(module, "etc/pdsConfig.xml").toPath(), "<config><zone>global</zone></config>");
        // Every identifier matching fpdstest:.* goes to FPDSTestAccessor, which strips the 9
        // characters of fpdstest: and reissues the rest as fpds: with the same verb, e.g.
        // fpdstest:/x becomes fpds:/x.
        Files.writeString(new File(module, "module.xml").toPath(), "<module><identity><uri>urn:test:fpds</uri>"
                + "<version>1.0.0</version></identity><mapping><ura><match>fpdstest:.*</match>"
                + "<class>org.teldafen.dorvitor.mod.pds.FPDSTestAccessor</class></ura></mapping></module>");
        // x and dir/y are the module's own files, which answer while pds holds nothing under those
        // names.
        Files.writeString(new File(module, "x").toPath(), "fromRes");
        Files.writeString(new File(module, "dir/y").toPath(), "y");
        // The module list loads the pds module from the class path first, then the test module by
        // its file URI.
        Files.writeString(new File(dir, "module-list.xml").toPath(), "<modules><module>org/teldafen/dorvitor/mod/pds/"
                + "</module><module>" + module.toURI() + "</module></modules>");
        Container container = new Container(dir);
        container.boot();
        NKFHelperImpl helper = container.createHelper();

        assertEquals("fromRes", container.execute("source fpdstest:/x"));
        // the module's own file before the class path's
        assertEquals("<config><zone>global</zone></config>", container.execute("source fpdstest:/etc/pdsConfig.xml"));
        // The header under FPDS_METADATA_KEY reads res while the answer comes from the module's
        // file x.
        assertEquals("res", header(helper.source("fpdstest:/x")));
        // Once pds:/x exists it takes precedence over the module file, and the header changes to
        // pds.
        container.execute("sink pds:/x literal:fromPds");
        assertEquals("fromPds", container.execute("source fpdstest:/x"));
        assertEquals("pds", header(helper.source("fpdstest:/x")));

        // Sourcing the directory lists the pds entry p and the module file y together; splitting
        // on <identifier> gives 3 pieces, so exactly two identifiers are listed.
        container.execute("sink pds:/dir/p literal:p");
        String set = container.execute("source fpdstest:/dir/");
        assertTrue(set, set.startsWith("<set>") && set.contains("<identifier>fpds:/dir/p</identifier>")
                && set.contains("<identifier>fpds:/dir/y</identifier>") && set.split("<identifier>").length == 3);

        // exists sees module files as well as pds entries, and answers false for a name found in
        // neither.
        assertEquals("true", container.execute("exists fpdstest:/dir/y"));
        assertEquals("false", container.execute("exists fpdstest:/dir/q"));
        assertTrue(container.execute("source fpds:/dir/").contains("no suitable space in request"));
    }

    /**
     * Casts the meta to DependencyMeta to read the header stored under FPDS_METADATA_KEY; any
     * other meta type throws ClassCastException.
     */
    private static Object header(IURRepresentation aRep) {
        return ((DependencyMeta) aRep.getMeta()).getHeaders().get(PDSAccessor.FPDS_METADATA_KEY);
    }
}
