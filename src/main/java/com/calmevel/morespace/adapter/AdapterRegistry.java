/*
 * Registers a view item for each of two model classes with ViewTypeRegistry: Division is paired
 * with a new DivisionItem and Footer with a new FooterItem. This happens only when
 * registerAdapters is called.
 */
package com.calmevel.morespace.adapter;

import com.calmevel.morespace.adapter2.DivisionItem;
import com.calmevel.morespace.adapter2.FooterItem;
import com.calmevel.morespace.typeresolver.ViewTypeRegistry;
import com.calmevel.morespace.network.response.model.Division;
import com.calmevel.morespace.network.response.model.Footer;

/**
 * Registers the view adapters for the model classes.
 */
public class AdapterRegistry {
    public static void registerAdapters() {
        ViewTypeRegistry.register(Division.class, new DivisionItem());
        ViewTypeRegistry.register(Footer.class, new FooterItem());
    }
}
