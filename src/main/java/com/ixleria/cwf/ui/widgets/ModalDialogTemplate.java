package com.ixleria.cwf.ui.widgets;

import org.zkoss.zk.ui.select.SelectorComposer;
import org.zkoss.zul.Window;

/**
 * The base of the composers of modal dialog windows.
 */
public class ModalDialogTemplate extends SelectorComposer<Window> {

    /**
     * Window is the root component type that subclass composers are wired to.
     */
    private static final long serialVersionUID = 1L;
}
