package net.midemex.model;

import android.view.MenuItem;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class MenuModel {
    @Element(name = "CdMenu", required = false)
    public int cdMenu;
    @Element(name = "NrNotifica", required = false)
    public int nrNotifica;
    /**
     * The drawer item of a local entry; not parsed.
     */
    public MenuItem menuItem;

    public MenuModel() {
    }

    public MenuModel(int cdMenu, MenuItem menuItem) {
        this.cdMenu = cdMenu;
        this.menuItem = menuItem;
    }
}
