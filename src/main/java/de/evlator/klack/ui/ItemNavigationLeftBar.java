/*
 * Navigation bar entry that inflates a layout chosen by init(), then fills its icon and text from
 * XML attributes. The constructor reads the Navigation styleable for an icon drawable and a theme
 * resource, and the ViewUtil styleable for a KlackViewEnum that supplies tag, text and content
 * description. After XML inflation, onFinishInflate wraps the icon so that selected or pressed
 * states tint it one way and other states another. Subclasses change only the layout, by
 * overriding init().
 */
package de.evlator.klack.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.evlator.gong.model.KlackViewEnum;
import de.evlator.graphics.ColorFilterStateDrawable;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.jalvevia.R;

public class ItemNavigationLeftBar extends LinearLayout {

  /**
   * Starts at -1 and is set by init() in the constructor; field initializers have already run by
   * then, so the value init() writes is the one used.
   */
  @LayoutRes
  protected int LAYOUT_RESOURCE_ID = -1;

  protected int aDrawableId = -1;
  protected int aThemeResId = -1;

  protected ColorFilter aColorFilterRed;
  protected ColorFilter aColorFilterGray;

  public ItemNavigationLeftBar(Context aContext) {
    this(aContext, null);
  }

  public ItemNavigationLeftBar(Context aContext, AttributeSet aAttributeSet) {
    this(aContext, aAttributeSet, 0);
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  public ItemNavigationLeftBar(Context aContext, AttributeSet aAttributeSet, int aStyleAttributeResource) {
    super(aContext, aAttributeSet, aStyleAttributeResource);
    // init() must run before the -1 check below because it supplies the layout id, so a subclass
    // override decides which layout gets inflated.
    init();

    if (LAYOUT_RESOURCE_ID == -1) {
      return;// by default -1 will be placed as layout-id, means do nothing, nothing will be inflated!
    }

    this.inflate(aContext, LAYOUT_RESOURCE_ID, this);

    TypedArray theA;
    theA = aContext.obtainStyledAttributes(aAttributeSet, R.styleable.Navigation, aStyleAttributeResource, 0);

    aDrawableId = theA.getResourceId(R.styleable.Navigation_navItemDrawable, -1);
    aThemeResId = theA.getResourceId(R.styleable.Navigation_navItemTheme, -1);
    theA.recycle();

    ScaleFitImageView entityImage = (ScaleFitImageView)findViewById(R.id.entity_image);

    if (aDrawableId != -1) {
      Drawable theDrawable = getResources().getDrawable(aDrawableId);

      if ((entityImage != null) && (theDrawable != null)) {
        entityImage.setImageDrawable(theDrawable);
      }
    }
    else { // means immediately disable ImageView
      // With no icon attribute the image view is hidden rather than left empty.
      entityImage.setVisibility(View.GONE);
    }

    TextView entityText = (TextView)findViewById(R.id.entity_text);
    theA = aContext.obtainStyledAttributes(aAttributeSet, R.styleable.ViewUtil, aStyleAttributeResource, 0);
    int theN = theA.getIndexCount();

    for (int theI = 0; theI < theN; theI++) {
      int theIdx = theA.getIndex(theI);

      switch (theIdx) {
        case R.styleable.ViewUtil_klackView: {
          // The attribute's integer value is used as an ordinal index into KlackViewEnum, e.g. 2
          // selects the third constant.
          KlackViewEnum theKlackViewEnum = KlackViewEnum.values()[theA.getInt(theIdx, -1)];
          this.setTag(R.id.klackViewTag, theKlackViewEnum);

          // A content description given in XML wins; the enum's text is only a fallback for a null
          // or empty one.
          if ((getContentDescription() == null) || (getContentDescription().length() == 0)) {
            this.setContentDescription(aContext.getText(theKlackViewEnum.textResId));
          }

          if (entityText != null) {
            entityText.setText(theKlackViewEnum.textResId);
            entityText.setClickable(false);
          }
        }
        break;
      }
    }
    theA.recycle();

    // The filters are created last; onFinishInflate uses them, and it runs only after this
    // constructor has returned.
    aColorFilterRed = new PorterDuffColorFilter(getResources().getColor(R.color.tele_red_01), PorterDuff.Mode.SRC_IN);
    aColorFilterGray = new PorterDuffColorFilter(getResources().getColor(R.color.tele_medium_gray), PorterDuff.Mode.SRC_IN);
  }

  protected void init() {
    LAYOUT_RESOURCE_ID = R.layout.item_list_entity_item;
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    View v = findViewById(R.id.entity_image);
    if (v != null) {
      setColorFilterDrawable(v, aColorFilterGray, aColorFilterRed);
    }
  }

  /**
   * Replaces the icon only when a different instance is passed. The new drawable is shown as
   * given, without the state color filters added in onFinishInflate.
   */
  public void setNavIcon(Drawable aDrawable) {
    ScaleFitImageView entityImage = (ScaleFitImageView)findViewById(R.id.entity_image);

    if (entityImage != null) {
      if (entityImage.getDrawable() != aDrawable) {
        entityImage.setImageDrawable(aDrawable);
      }
    }
  }

  /**
   * Content description follows the visible text, but neither is set when the layout has no
   * entity_text view.
   */
  public void setNavText(CharSequence aText) {
    TextView entityText = (TextView)findViewById(R.id.entity_text);

    if (entityText != null) {
      setContentDescription(aText);
      entityText.setText(aText);
      entityText.setClickable(false);
    }
  }

  @SuppressLint("NewApi")
  private void setColorFilterDrawable(View aView, ColorFilter aColorFilterLight, ColorFilter aColorFilterDark) {

    if (aView instanceof ScaleFitImageView) {
      ScaleFitImageView theImageView = (ScaleFitImageView)aView;
      Drawable theDrawable = theImageView.getDrawable();

      if (theDrawable != null) {
        theImageView.setImageDrawable(null);

        ColorFilterStateDrawable theColorFilterDrawable = new ColorFilterStateDrawable(theDrawable);
        theColorFilterDrawable.addColorFilter(SELECTED_STATE_SET, aColorFilterDark);
        theColorFilterDrawable.addColorFilter(PRESSED_STATE_SET, aColorFilterDark);
        theColorFilterDrawable.addColorFilter(EMPTY_STATE_SET, aColorFilterLight);

        theImageView.setImageDrawable(theColorFilterDrawable);
      }
    }
  }

  /**
   * Returns -1 when the navItemTheme attribute was not given.
   */
  public int getThemeResId() {
    return aThemeResId;
  }
}
