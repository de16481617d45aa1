package org.jruby.util;

import com.ten60.dorvitor.urii.aspect.IAspectReadableBinaryStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jruby.Ruby;
import org.jruby.RubyInstanceConfig;
import org.jruby.exceptions.RaiseException;
import org.jruby.runtime.load.LoadService;
import org.jruby.runtime.load.Library;
import org.teldafen.dorvitor.layer1.nkf.INKFConvenienceHelper;
import org.teldafen.dorvitor.layer1.nkf.NKFException;

/**
 * Library that loads a Ruby script by sourcing its URI through the DorviTor context held by the
 * runtime.
 */
public class SourcedScript implements Library {

    // Script URIs with a .jrb, .rb.jrb or .rb extension are normalised to .rb
    private final Pattern pattern
      = Pattern.compile("(.*?)\\.(jrb|rb.jrb|rb)");

    /**
     * Example: "lib/util.jrb" and "lib/util.rb.jrb" both become "lib/util.rb"; a URI that does not
     * end in one of the listed extensions is kept unchanged.
     */
    public SourcedScript(String aURI) {
        Matcher m = pattern.matcher(aURI);
        if(m.matches()) {
            mURI = m.group(1)+".rb";
        } else {
            mURI = aURI;
        }
    }

    public void load(Ruby runtime) throws IOException {
        try{
            INKFConvenienceHelper context = (INKFConvenienceHelper)runtime.getRuntimeInformation().get(INKFConvenienceHelper.class);
            IAspectReadableBinaryStream rbsa = (IAspectReadableBinaryStream)context.sourceAspect(this.mURI, IAspectReadableBinaryStream.class);

            Reader reader = new BufferedReader(new InputStreamReader(rbsa.getInputStream()));
            try {
                runtime.loadScript(mURI, reader);
            } finally {
                reader.close();
            }
        } catch (IOException e) {
            // Read failures reach Ruby code as an IOError.
            throw runtime.newIOErrorFromException(e);
        } catch(NKFException e) {
            // Only the message of a DorviTor failure is kept; its cause is dropped.
            throw new IOException(e.getMessage());
        }
    }

    String mURI;

    /**
     * A runtime config whose require loads a script that JRuby cannot find itself as a
     * SourcedScript, through the kernel.
     */
    public static RubyInstanceConfig config() {
        RubyInstanceConfig config = new RubyInstanceConfig();
        config.setLoadServiceCreator(new RubyInstanceConfig.LoadServiceCreator() {
            public LoadService create(final Ruby aRuntime) {
                return new LoadService(aRuntime) {
                    public boolean require(String aFile) {
                        try {
                            return super.require(aFile);
                        } catch (RaiseException e) {
                            if (!e.getException().isKindOf(aRuntime.getClass("LoadError"))) throw e;
                            SourcedScript script = new SourcedScript(aFile);
                            registerBuiltin(script.mURI, script);
                            return super.require(script.mURI);
                        }
                    }
                };
            }
        });
        return config;
    }
}
