package org.teldafen.dorvitor.xforms.adapter;

/**
 * The adapter between DorviTor and an XForms processor that DorviTorAdapterAspect carries.
 */
public class DorviTorAdapter2 {
}
