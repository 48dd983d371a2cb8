package se.dradedex.milenix;

import javax.swing.DefaultComboBoxModel;

/**
 * The skins of the skin chooser, always followed by the "more skins" entry, which leads to the
 * skins web page.
 */
public class SkinComboBoxModel extends DefaultComboBoxModel<Object> {

  /**
   * The last entry. The skin chooser opens the skins page instead of selecting it.
   */
  public static final Object moreSkins = new Object() {
    @Override
    public String toString() {
      return Msg.get("ui.downloadSkins") + "...";
    }
  };

  public SkinComboBoxModel() {
    insertElementAt(moreSkins, 0);
  }

  /**
   * Adds the skin before the "more skins" entry. The first skin added to an empty selection is
   * selected.
   */
  @Override
  public void addElement(Object skin) {
    insertElementAt(skin, getSize() - 1);
    if (getSelectedItem() == null) {
      setSelectedItem(skin);
    }
  }

  /**
   * Removes the skins; the "more skins" entry stays.
   */
  @Override
  public void removeAllElements() {
    super.removeAllElements();
    insertElementAt(moreSkins, 0);
  }
}
