/*
 * Defines a view that groups photos by their keywords. The constructor hands a KeywordTransformer
 * to AbstractView, and the class supplies only a localized name and an icon that all instances
 * share.
 */
package net.milenix.views;

import javax.swing.ImageIcon;

import se.dradedex.milenix.Icons;
import se.dradedex.milenix.Msg;
import se.dradedex.milenix.structure.KeywordTransformer;

/**
 * A folder structure based on the keywords in the photos.
 */
public class KeywordView extends AbstractView {
    
    private final static ImageIcon icon = Icons.get("view by keywords", 192);
    
    public KeywordView() {
        super(new KeywordTransformer());
    }

    public String getName() {
        return Msg.get("view.keyword");
    }

    public ImageIcon getIcon() {
        return icon;
    }
    
}
