package de.evlator.widgets;

public final class R {

    private R() {
    }

    public static final class attr {

        public static final int durationHide = 0x7f040231;

        public static final int pitCollapsible = 0x7f04050d;

        public static final int pitFilterOnFocus = 0x7f04050e;

        public static final int pitFont = 0x7f04050f;

        public static final int pitFontMeasureWithStyle = 0x7f040510;

        public static final int pitFontStyle = 0x7f040511;

        public static final int pitFontStylePressed = 0x7f040512;

        public static final int pitFontStyleSelected = 0x7f040513;

        public static final int pitHintFocusHide = 0x7f040514;

        public static final int pitItemDecoration = 0x7f040515;

        public static final int pitSize = 0x7f040516;

        public static final int pitTextFadingLength = 0x7f040517;

        public static final int pitTranslationKey = 0x7f040518;

        public static final int pitTranslationRes = 0x7f040519;

        public static final int pitUnderlineBreak = 0x7f04051a;

        public static final int pitUnderlineMargin = 0x7f04051b;

        public static final int pitUnderlineSize = 0x7f04051c;

        public static final int srcCompat = 0x7f0405d1;

        public static final int useMatrix = 0x7f040708;

        private attr() {
        }
    }

    public static final class id {

        public static final int always = 0x7f0a0052;

        public static final int never = 0x7f0a0372;

        public static final int pit_image = 0x7f0a03b1;

        public static final int pit_translation = 0x7f0a03b2;

        public static final int pit_translation_hint = 0x7f0a03b3;

        public static final int threshold = 0x7f0a0479;

        private id() {
        }
    }

    public static final class styleable {

        public static final int[] AutoCompleteTextView = { 0x7f04050e, 0x7f04050f, 0x7f040510, 0x7f040511, 0x7f040512, 0x7f040513 };

        public static final int AutoCompleteTextView_pitFilterOnFocus = 0;

        public static final int AutoCompleteTextView_pitFont = 1;

        public static final int AutoCompleteTextView_pitFontMeasureWithStyle = 2;

        public static final int AutoCompleteTextView_pitFontStyle = 3;

        public static final int AutoCompleteTextView_pitFontStylePressed = 4;

        public static final int AutoCompleteTextView_pitFontStyleSelected = 5;

        public static final int[] Button = { 0x7f04050f, 0x7f040510, 0x7f040511, 0x7f040512, 0x7f040513, 0x7f040518, 0x7f040519, 0x7f04051a, 0x7f04051b, 0x7f04051c };

        public static final int Button_pitFont = 0;

        public static final int Button_pitFontMeasureWithStyle = 1;

        public static final int Button_pitFontStyle = 2;

        public static final int Button_pitFontStylePressed = 3;

        public static final int Button_pitFontStyleSelected = 4;

        public static final int Button_pitTranslationKey = 5;

        public static final int Button_pitTranslationRes = 6;

        public static final int Button_pitUnderlineBreak = 7;

        public static final int Button_pitUnderlineMargin = 8;

        public static final int Button_pitUnderlineSize = 9;

        public static final int[] CheckBox = { 0x7f04050f, 0x7f040510, 0x7f040511, 0x7f040512, 0x7f040513, 0x7f040518, 0x7f040519, 0x7f04051a, 0x7f04051b, 0x7f04051c };

        public static final int CheckBox_pitFont = 0;

        public static final int CheckBox_pitFontMeasureWithStyle = 1;

        public static final int CheckBox_pitFontStyle = 2;

        public static final int CheckBox_pitFontStylePressed = 3;

        public static final int CheckBox_pitFontStyleSelected = 4;

        public static final int CheckBox_pitTranslationKey = 5;

        public static final int CheckBox_pitTranslationRes = 6;

        public static final int CheckBox_pitUnderlineBreak = 7;

        public static final int CheckBox_pitUnderlineMargin = 8;

        public static final int CheckBox_pitUnderlineSize = 9;

        public static final int[] EditText = { 0x7f04050f, 0x7f040510, 0x7f040511, 0x7f040512, 0x7f040513, 0x7f040514, 0x7f040518, 0x7f040519, 0x7f04051a, 0x7f04051b, 0x7f04051c };

        public static final int EditText_pitFont = 0;

        public static final int EditText_pitFontMeasureWithStyle = 1;

        public static final int EditText_pitFontStyle = 2;

        public static final int EditText_pitFontStylePressed = 3;

        public static final int EditText_pitFontStyleSelected = 4;

        public static final int EditText_pitHintFocusHide = 5;

        public static final int EditText_pitTranslationKey = 6;

        public static final int EditText_pitTranslationRes = 7;

        public static final int EditText_pitUnderlineBreak = 8;

        public static final int EditText_pitUnderlineMargin = 9;

        public static final int EditText_pitUnderlineSize = 10;

        public static final int[] FadeFrameLayout = { 0x01010141, 0x01010194, 0x01010198, 0x7f040231 };

        public static final int FadeFrameLayout_android_duration = 2;

        public static final int FadeFrameLayout_android_interpolator = 0;

        public static final int FadeFrameLayout_android_visible = 1;

        public static final int FadeFrameLayout_durationHide = 3;

        public static final int[] PitDrawableStates = { 0x0101009c, 0x0101009d, 0x0101009e, 0x0101009f, 0x010100a0, 0x010100a1, 0x010100a2, 0x010100a3, 0x010100a4, 0x010100a5, 0x010100a6, 0x010100a7, 0x010102fe, 0x0101031b, 0x01010367, 0x01010368, 0x01010369 };

        public static final int PitDrawableStates_android_state_accelerated = 13;

        public static final int PitDrawableStates_android_state_activated = 12;

        public static final int PitDrawableStates_android_state_active = 6;

        public static final int PitDrawableStates_android_state_checkable = 3;

        public static final int PitDrawableStates_android_state_checked = 4;

        public static final int PitDrawableStates_android_state_drag_can_accept = 15;

        public static final int PitDrawableStates_android_state_drag_hovered = 16;

        public static final int PitDrawableStates_android_state_enabled = 2;

        public static final int PitDrawableStates_android_state_first = 8;

        public static final int PitDrawableStates_android_state_focused = 0;

        public static final int PitDrawableStates_android_state_hovered = 14;

        public static final int PitDrawableStates_android_state_last = 10;

        public static final int PitDrawableStates_android_state_middle = 9;

        public static final int PitDrawableStates_android_state_pressed = 11;

        public static final int PitDrawableStates_android_state_selected = 5;

        public static final int PitDrawableStates_android_state_single = 7;

        public static final int PitDrawableStates_android_state_window_focused = 1;

        public static final int[] PitFontStyle = { 0x7f040511 };

        public static final int PitFontStyle_pitFontStyle = 0;

        public static final int[] PitFontStyleStateList = { 0x7f040511, 0x7f040512, 0x7f040513 };

        public static final int PitFontStyleStateList_pitFontStyle = 0;

        public static final int PitFontStyleStateList_pitFontStylePressed = 1;

        public static final int PitFontStyleStateList_pitFontStyleSelected = 2;

        public static final int[] PitSize = { 0x7f040516 };

        public static final int PitSize_pitSize = 0;

        public static final int[] PitSpacing = { 0x01010114, 0x01010115 };

        public static final int PitSpacing_android_horizontalSpacing = 0;

        public static final int PitSpacing_android_verticalSpacing = 1;

        public static final int[] PitTextHelper = { 0x7f04050f, 0x7f040510, 0x7f040511, 0x7f040512, 0x7f040513, 0x7f040518, 0x7f040519, 0x7f04051a, 0x7f04051b, 0x7f04051c };

        public static final int PitTextHelper_pitFont = 0;

        public static final int PitTextHelper_pitFontMeasureWithStyle = 1;

        public static final int PitTextHelper_pitFontStyle = 2;

        public static final int PitTextHelper_pitFontStylePressed = 3;

        public static final int PitTextHelper_pitFontStyleSelected = 4;

        public static final int PitTextHelper_pitTranslationKey = 5;

        public static final int PitTextHelper_pitTranslationRes = 6;

        public static final int PitTextHelper_pitUnderlineBreak = 7;

        public static final int PitTextHelper_pitUnderlineMargin = 8;

        public static final int PitTextHelper_pitUnderlineSize = 9;

        public static final int[] RecyclerView = { 0x010100c4, 0x010100eb, 0x010100f1, 0x01010114, 0x01010115, 0x7f040288, 0x7f040289, 0x7f04028a, 0x7f04028b, 0x7f04028c, 0x7f0403d5, 0x7f040515, 0x7f04055e, 0x7f0405c2, 0x7f0405d2 };

        public static final int RecyclerView_android_clipToPadding = 1;

        public static final int RecyclerView_android_descendantFocusability = 2;

        public static final int RecyclerView_android_horizontalSpacing = 3;

        public static final int RecyclerView_android_orientation = 0;

        public static final int RecyclerView_android_verticalSpacing = 4;

        public static final int RecyclerView_fastScrollEnabled = 5;

        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 6;

        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 7;

        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 8;

        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 9;

        public static final int RecyclerView_layoutManager = 10;

        public static final int RecyclerView_pitItemDecoration = 11;

        public static final int RecyclerView_reverseLayout = 12;

        public static final int RecyclerView_spanCount = 13;

        public static final int RecyclerView_stackFromEnd = 14;

        public static final int[] ScaleFitImageView = { 0x010100af, 0x01010119, 0x0101011d, 0x0101011e, 0x7f0405d1, 0x7f040708 };

        public static final int ScaleFitImageView_android_adjustViewBounds = 3;

        public static final int ScaleFitImageView_android_gravity = 0;

        public static final int ScaleFitImageView_android_scaleType = 2;

        public static final int ScaleFitImageView_android_src = 1;

        public static final int ScaleFitImageView_srcCompat = 4;

        public static final int ScaleFitImageView_useMatrix = 5;

        public static final int[] TextInputLayout = { 0x0101000e, 0x0101009a, 0x0101011f, 0x0101013f, 0x01010150, 0x01010157, 0x0101015a, 0x7f0400ad, 0x7f0400ae, 0x7f0400af, 0x7f0400b0, 0x7f0400b1, 0x7f0400b2, 0x7f0400b3, 0x7f0400b4, 0x7f0400b5, 0x7f0400b6, 0x7f0400b7, 0x7f0401bc, 0x7f0401bd, 0x7f0401be, 0x7f0401bf, 0x7f0401c0, 0x7f0401c1, 0x7f0401c5, 0x7f0401c6, 0x7f040244, 0x7f040245, 0x7f040246, 0x7f040247, 0x7f040248, 0x7f040249, 0x7f04024a, 0x7f04024b, 0x7f040253, 0x7f040254, 0x7f040255, 0x7f040256, 0x7f040257, 0x7f040258, 0x7f04025a, 0x7f04025b, 0x7f040263, 0x7f040347, 0x7f040348, 0x7f040349, 0x7f04034a, 0x7f04035f, 0x7f040360, 0x7f040361, 0x7f040362, 0x7f040363, 0x7f0404ff, 0x7f040500, 0x7f040501, 0x7f040502, 0x7f040503, 0x7f040518, 0x7f040519, 0x7f04051f, 0x7f040520, 0x7f040521, 0x7f04053a, 0x7f04053b, 0x7f04053c, 0x7f040582, 0x7f04058d, 0x7f0405d4, 0x7f0405d5, 0x7f0405d6, 0x7f0405d7, 0x7f0405d8, 0x7f0405d9, 0x7f0405da, 0x7f0405fe, 0x7f0405ff, 0x7f040600 };

        public static final int TextInputLayout_android_enabled = 0;

        public static final int TextInputLayout_android_hint = 4;

        public static final int TextInputLayout_android_maxEms = 5;

        public static final int TextInputLayout_android_maxWidth = 2;

        public static final int TextInputLayout_android_minEms = 6;

        public static final int TextInputLayout_android_minWidth = 3;

        public static final int TextInputLayout_android_textColorHint = 1;

        public static final int TextInputLayout_boxBackgroundColor = 7;

        public static final int TextInputLayout_boxBackgroundMode = 8;

        public static final int TextInputLayout_boxCollapsedPaddingTop = 9;

        public static final int TextInputLayout_boxCornerRadiusBottomEnd = 10;

        public static final int TextInputLayout_boxCornerRadiusBottomStart = 11;

        public static final int TextInputLayout_boxCornerRadiusTopEnd = 12;

        public static final int TextInputLayout_boxCornerRadiusTopStart = 13;

        public static final int TextInputLayout_boxStrokeColor = 14;

        public static final int TextInputLayout_boxStrokeErrorColor = 15;

        public static final int TextInputLayout_boxStrokeWidth = 16;

        public static final int TextInputLayout_boxStrokeWidthFocused = 17;

        public static final int TextInputLayout_counterEnabled = 18;

        public static final int TextInputLayout_counterMaxLength = 19;

        public static final int TextInputLayout_counterOverflowTextAppearance = 20;

        public static final int TextInputLayout_counterOverflowTextColor = 21;

        public static final int TextInputLayout_counterTextAppearance = 22;

        public static final int TextInputLayout_counterTextColor = 23;

        public static final int TextInputLayout_cursorColor = 24;

        public static final int TextInputLayout_cursorErrorColor = 25;

        public static final int TextInputLayout_endIconCheckable = 26;

        public static final int TextInputLayout_endIconContentDescription = 27;

        public static final int TextInputLayout_endIconDrawable = 28;

        public static final int TextInputLayout_endIconMinSize = 29;

        public static final int TextInputLayout_endIconMode = 30;

        public static final int TextInputLayout_endIconScaleType = 31;

        public static final int TextInputLayout_endIconTint = 32;

        public static final int TextInputLayout_endIconTintMode = 33;

        public static final int TextInputLayout_errorAccessibilityLiveRegion = 34;

        public static final int TextInputLayout_errorContentDescription = 35;

        public static final int TextInputLayout_errorEnabled = 36;

        public static final int TextInputLayout_errorIconDrawable = 37;

        public static final int TextInputLayout_errorIconTint = 38;

        public static final int TextInputLayout_errorIconTintMode = 39;

        public static final int TextInputLayout_errorTextAppearance = 40;

        public static final int TextInputLayout_errorTextColor = 41;

        public static final int TextInputLayout_expandedHintEnabled = 42;

        public static final int TextInputLayout_helperText = 43;

        public static final int TextInputLayout_helperTextEnabled = 44;

        public static final int TextInputLayout_helperTextTextAppearance = 45;

        public static final int TextInputLayout_helperTextTextColor = 46;

        public static final int TextInputLayout_hintAnimationEnabled = 47;

        public static final int TextInputLayout_hintEnabled = 48;

        public static final int TextInputLayout_hintMaxLines = 49;

        public static final int TextInputLayout_hintTextAppearance = 50;

        public static final int TextInputLayout_hintTextColor = 51;

        public static final int TextInputLayout_passwordToggleContentDescription = 52;

        public static final int TextInputLayout_passwordToggleDrawable = 53;

        public static final int TextInputLayout_passwordToggleEnabled = 54;

        public static final int TextInputLayout_passwordToggleTint = 55;

        public static final int TextInputLayout_passwordToggleTintMode = 56;

        public static final int TextInputLayout_pitTranslationKey = 57;

        public static final int TextInputLayout_pitTranslationRes = 58;

        public static final int TextInputLayout_placeholderText = 59;

        public static final int TextInputLayout_placeholderTextAppearance = 60;

        public static final int TextInputLayout_placeholderTextColor = 61;

        public static final int TextInputLayout_prefixText = 62;

        public static final int TextInputLayout_prefixTextAppearance = 63;

        public static final int TextInputLayout_prefixTextColor = 64;

        public static final int TextInputLayout_shapeAppearance = 65;

        public static final int TextInputLayout_shapeAppearanceOverlay = 66;

        public static final int TextInputLayout_startIconCheckable = 67;

        public static final int TextInputLayout_startIconContentDescription = 68;

        public static final int TextInputLayout_startIconDrawable = 69;

        public static final int TextInputLayout_startIconMinSize = 70;

        public static final int TextInputLayout_startIconScaleType = 71;

        public static final int TextInputLayout_startIconTint = 72;

        public static final int TextInputLayout_startIconTintMode = 73;

        public static final int TextInputLayout_suffixText = 74;

        public static final int TextInputLayout_suffixTextAppearance = 75;

        public static final int TextInputLayout_suffixTextColor = 76;

        public static final int[] TextView = { 0x0101011e, 0x7f04050d, 0x7f04050f, 0x7f040510, 0x7f040511, 0x7f040512, 0x7f040513, 0x7f040517, 0x7f040518, 0x7f040519, 0x7f04051a, 0x7f04051b, 0x7f04051c };

        public static final int TextView_android_adjustViewBounds = 0;

        public static final int TextView_pitCollapsible = 1;

        public static final int TextView_pitFont = 2;

        public static final int TextView_pitFontMeasureWithStyle = 3;

        public static final int TextView_pitFontStyle = 4;

        public static final int TextView_pitFontStylePressed = 5;

        public static final int TextView_pitFontStyleSelected = 6;

        public static final int TextView_pitTextFadingLength = 7;

        public static final int TextView_pitTranslationKey = 8;

        public static final int TextView_pitTranslationRes = 9;

        public static final int TextView_pitUnderlineBreak = 10;

        public static final int TextView_pitUnderlineMargin = 11;

        public static final int TextView_pitUnderlineSize = 12;

        private styleable() {
        }
    }

}
