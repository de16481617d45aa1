package org.teldafen.dorvitor.layer1.nkf;

import com.ten60.dorvitor.container.Container;
import com.ten60.dorvitor.urrequest.URRequest;

/**
 * Kernel-level view of a helper: the kernel request it answers and the kernel itself.
 */
public interface INKFKernelHelper {
   URRequest getThisKernelRequest();

   Container getKernel();
}
