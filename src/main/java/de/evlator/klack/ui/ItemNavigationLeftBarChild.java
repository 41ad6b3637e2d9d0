/*
 * Child-level variant of the navigation bar entry that differs only in the layout it inflates.
 */
package de.evlator.klack.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import de.jalvevia.R;

public class ItemNavigationLeftBarChild extends ItemNavigationLeftBar {

  public ItemNavigationLeftBarChild(Context aContext) {
    this(aContext, null);
  }

  public ItemNavigationLeftBarChild(Context aContext, AttributeSet aAttributeSet) {
    this(aContext, aAttributeSet, 0);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public ItemNavigationLeftBarChild(Context aContext, AttributeSet aAttributeSet, int aStyleAttributeResource) {
    super(aContext, aAttributeSet, aStyleAttributeResource);
  }

  /**
   * The parent constructor calls init() before inflating, so this override alone switches to the
   * child-item layout.
   */
  @Override
  protected void init() {
    LAYOUT_RESOURCE_ID = R.layout.item_list_entity_item_child_item;
  }
}
