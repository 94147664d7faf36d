/*
 * Base reading screen that hosts a PageView and overlays top, bottom, settings, more-menu, info
 * and font-size panels, leaving book actions such as chapter navigation, bookmarks and sharing to
 * abstract hooks in subclasses. onCreateView switches the window to immersive flags, inflates the
 * layout, then binds views, wires listeners, applies stored settings and finally calls initData,
 * in that order because each step reads fields the previous one set. The theme index and flip
 * style index (each 0 to 3) are shared fields that index the colour and effect button arrays, and
 * theme colours and font size live in a KSPaintInfo saved under one settings key. Whether panels
 * animate and which page animation the PageView uses depend on EpdDisplay, rechecked on resume and
 * whenever a display-change broadcast arrives.
 */
package com.renmelio.ksgb.zwtd.fragments;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renmelio.ksgb.zwtd.KSApplication;
import com.renmelio.ksgb.zwtd.R;
import com.renmelio.ksgb.zwtd.bean.KSBookmarkBean;
import com.renmelio.ksgb.zwtd.bean.KSChapterBean;
import com.renmelio.ksgb.zwtd.epd.EpdDisplay;
import com.renmelio.ksgb.zwtd.views.a.LeftMenuPopup;
import com.renmelio.ksgb.reader.model.KSPaintInfo;
import com.renmelio.ksgb.zwtd.utils.ScreenBrightnessHelper;
import com.renmelio.ksgb.zwtd.utils.SettingUtil;
import com.renmelio.ksgb.zwtd.utils.SystemBarUtils;
import com.renmelio.ksgb.zwtd.utils.bookpage.BookCenter;
import com.renmelio.ksgb.zwtd.utils.bookpage.ReadTheme;
import com.renmelio.reader.PageView;

public abstract class ReadFragment extends BaseStatisticsFragment implements
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, LeftMenuPopup.ReaderMenuListener {
    RelativeLayout rootLayout;
    public PageView pageView;
    ImageView guideImage;
    RelativeLayout topPanel;
    ImageButton backButton;
    TextView bookNameText;
    ImageButton moreButton;
    RelativeLayout bottomPanel;
    Button prevButton;
    Button nextButton;
    LinearLayout progressLayout;
    SeekBar progressBar;
    LinearLayout catalogLayout;
    LinearLayout moonLayout;
    LinearLayout settingLayout;
    ImageView moonImage;
    TextView moonText;
    RelativeLayout settingsPanel;
    LinearLayout lightLayout;
    ImageButton subLightButton;
    ImageButton addLightButton;
    SeekBar brightnessSeekBar;
    Button systemLightButton;
    Button fontSubButton;
    Button fontAddButton;
    TextView fontSizeText;
    Button fontStyleButton;
    Button colorOldButton;
    Button colorNormalButton;
    Button colorEyeButton;
    Button colorNightButton;
    Button effectPageButton;
    Button effectSliderButton;
    Button effectNoneButton;
    Button effectScrollButton;
    ProgressBar loadingBar;
    LinearLayout menuPanel;

    TextView addBookmarkText;
    TextView bookInfoText;
    TextView downMoreText;
    TextView shareText;

    LinearLayout bottomInfoLayout;
    Button bottomPrevButton;
    Button bottomNextButton;
    LinearLayout bottomProgressLayout;
    SeekBar bottomProgressBar;
    TextView catalogText;
    TextView bottomFontText;
    LinearLayout fontSizeLayout;
    Button bottomFontAddButton;
    Button bottomFontSubButton;
    TextView bottomFontSizeText;

    protected View rootView = null;
    KSPaintInfo paintInfo;
    /** 隐藏状态栏相关 */
    int immersiveUiFlags;
    /**
     * System UI flags captured in onCreateView before the immersive flags are set, so
     * restoreSystemUi can put back what the window had when the menus open.
     */
    int originalUiFlags;
    View decorView;
    public LeftMenuPopup catalogDialog;

    /**
     * Index into effectButtons and the value passed to setPageAnimMode; it is persisted under
     * "SettingPopup_FlipStyle" and must stay within 0 to 3 or updateFlipButtons throws.
     */
    private int flipStyleIndex;
    private int themeIndex;
    /**
     * Fill colours for the theme buttons, position i matching colorButtons[i] and theme index i.
     */
    private int[] themeColors;
    private Animation showTopAnim, hideTopAnim, showBottomAnim, hideBottomAnim;
    /**
     * Order matters: old, normal, eye, night map to theme indices 0, 1, 2, 3, the same numbers
     * onClick passes to switchTheme.
     */
    private Button[] colorButtons;
    /**
     * Order matters: page, slider, scroll, none map to flip styles 0, 1, 2, 3, matching the values
     * onClick passes to setFlipStyle.
     */
    private Button[] effectButtons;
    /**
     * Seek bars that tintSeekBars recolours; bottomProgressBar is not among them.
     */
    private SeekBar[] progressBars;

    /**
     * Reading progress recorded when a drag on either progress bar starts; onStopTrackingTouch
     * turns one page per unit of difference from it.
     */
    private int lastProgress;
    /**
     * Last non-night theme, restored by the moon toggle; it starts at 0, so leaving night mode
     * before ever choosing a day theme goes to theme 0.
     */
    int lastDayThemeIndex = 0;
    DisplayChangeReceiver displayReceiver = null;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //沉浸式
        decorView = getActivity().getWindow().getDecorView();
        immersiveUiFlags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
        originalUiFlags = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(immersiveUiFlags);
        // rootView must be assigned before bindViews, which sets its background colour from the
        // stored paint info.
        rootView = inflater.inflate(R.layout.fragment_read_layout, container, false);
        bindViews(rootView);
        bindListeners();
        applySettings();
        initData();
        return rootView;
    }

    /**
     * include:
     * 1. 阅读界面的周围面板的主题
     * 2. TextView的textSize
     * 3. pageView的字色，以及背景色
     */
    @SuppressLint("SetTextI18n")
    void applySettings() {
        // Raw ARGB ints, one per theme index 0 to 3, read by updateThemeButtons.
        themeColors = new int[]{-659493, -986896, -1902594, -14869217};
        // bindViews has already tried to load paintInfo from settings, so this default is built
        // only when nothing was stored.
        if (paintInfo == null) {//如果没有初化，重新初始化
            paintInfo = new KSPaintInfo();
            // Midpoint of the allowed range, then rounded down to a multiple of 5 below; for
            // example with min 22 and max 60 this gives (38 / 2) + 22 = 41, then 41 - 1 = 40.
            paintInfo.textSize = ((KSApplication.getInstance().maxTextSize - KSApplication.getInstance().minTextSize) / 2) + KSApplication.getInstance().minTextSize;
            paintInfo.textSize -= paintInfo.textSize % 5;
        }
        //把paintInfo中的textSize反显到UI中
        fontSizeText.setText(paintInfo.textSize - KSApplication.getInstance().minTextSize + "");//初始化
        bottomFontSizeText.setText(paintInfo.textSize - KSApplication.getInstance().minTextSize + "");//初始化

        themeIndex = SettingUtil.getInt("SettingPopup_Theme");
        flipStyleIndex = SettingUtil.getInt("SettingPopup_FlipStyle");
        // When refreshDisplayType(false) is true the stored flip style is used; otherwise mode 3,
        // the style the "none" effect button selects, is forced.
        if (EpdDisplay.getInstance().refreshDisplayType(false)) {
            pageView.setPageAnimMode(flipStyleIndex);
        } else {
            pageView.setPageAnimMode(3);
        }
        pageView.setTextSize(paintInfo.textSize);
        pageView.setTextColor(paintInfo.getTextColor());
        pageView.setPageBackground(paintInfo.getBgColor());

        // onlyInit is true, so the page keeps the colours just taken from paintInfo instead of
        // being reset from ReadTheme.
        applyTheme(themeIndex, true);
    }

    /**
     * 设置主题
     */
    private void switchTheme(int index) {
        applyTheme(index, false);
    }

    /**
     * Refreshes the button rings, seek bar tints and panel backgrounds for themeIndex; the page
     * colours change only when onlyInit is false.
     */
    protected void applyTheme(int themeIndex, boolean onlyInit) {
        this.themeIndex = themeIndex;
        updateThemeButtons();
        tintSeekBars();
        updateFlipButtons();
        if (!onlyInit) applyThemeIndex(this.themeIndex);
        // On this branch the panels get fixed light backgrounds and the page is forced to white
        // with black text whatever the theme; paintInfo is left unchanged, so the stored theme
        // colours return once this branch no longer applies.
        if (!EpdDisplay.getInstance().refreshDisplayType(false)) {//标准屏
            topPanel.setBackgroundResource(R.drawable.bottomborder);
            bottomPanel.setBackgroundColor(getResources().getColor(R.color.white));
            menuPanel.setBackgroundResource(R.drawable.notopborder);
            // Posted so the colours are set once the PageView processes its message queue, after
            // any pending layout.
            pageView.post(() -> {
                pageView.setPageBackground(getResources().getColor(R.color.white));
                pageView.setTextColor(getResources().getColor(R.color.black));
                pageView.refreshPage();
            });
        } else {
            // Theme 3 is night: panels go black and the moon toggle switches to its daytime icon
            // and label; every other theme uses white panels and offers night.
            if (this.themeIndex != 3) {
                moonImage.setImageResource(R.drawable.menu_night);
                moonText.setText(R.string.night);
                settingsPanel.setBackgroundColor(getResources().getColor(R.color.white));
                //上下面板背景设置成白色
                topPanel.setBackgroundColor(getResources().getColor(R.color.white));
                bottomPanel.setBackgroundColor(getResources().getColor(R.color.white));
                menuPanel.setBackgroundColor(getResources().getColor(R.color.white));
            } else {
                moonImage.setImageResource(R.drawable.menu_light);
                moonText.setText(R.string.daytime);
                //设置设置面板为黑色背景
                settingsPanel.setBackgroundColor(getResources().getColor(R.color.black));
                //上下面板背景设置黑色
                topPanel.setBackgroundColor(getResources().getColor(R.color.black));
                bottomPanel.setBackgroundColor(getResources().getColor(R.color.black));
                menuPanel.setBackgroundColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * Maps the theme index to a ReadTheme; values outside 0 to 3 match no case and change nothing.
     */
    public void applyThemeIndex(int themeIndex) {
        switch (themeIndex) {
            case 0:
                //amber
                applyReadTheme(ReadTheme.AMBER);
                break;
            case 1:
                //default
                applyReadTheme(ReadTheme.DEFAULT);
                break;
            case 2:
                //green
                applyReadTheme(ReadTheme.GREEN);
                break;
            case 3:
                //night
                applyReadTheme(ReadTheme.NIGHT);
                break;
        }
    }

    /**
     * Updates the visible page first, then copies the same colours into paintInfo and saves it
     * under the key bindViews reads, so the theme survives a restart; setFontSize saves the same
     * object, keeping size and colours together.
     */
    private void applyReadTheme(ReadTheme readTheme) {
        pageView.setPageBackground(readTheme.getPageBackground());
        pageView.setTextColor(readTheme.getTextColor());
        pageView.refreshPage();
        paintInfo.setBgColor(readTheme.getPageBackground());
        paintInfo.setTextColor(readTheme.getTextColor());
        SettingUtil.saveObject(
                "BookPageFactory_paint_info", paintInfo);
    }

    protected int getThemeIndex() {
        return themeIndex;
    }


    protected int getFlipStyle() {
        return flipStyleIndex;
    }

    /**
     * Saves the style first so applySettings picks it up next time, then redraws the effect rings;
     * on a non-default display mode 3 is used, though the chosen style is still stored.
     */
    protected void setFlipStyle(int style) {
        SettingUtil.setInt("SettingPopup_FlipStyle", style);
        flipStyleIndex = style;
        updateFlipButtons();
        if (EpdDisplay.getInstance().isDefaultDisplay()) {
            pageView.setPageAnimMode(style);
        } else {
            pageView.setPageAnimMode(3);
        }
    }

    /**
     * 每个颜色一个圆圈，当前选中那个描边
     */
    private void updateThemeButtons() {
        // themeIndex must be 0 to 3, or this array access throws.
        final Button selectedButton = colorButtons[themeIndex];
        for (int i = 0; i < colorButtons.length; i++) {
            // Assumes each colour button's background is a GradientDrawable; the cast fails
            // otherwise.
            GradientDrawable drawable = (GradientDrawable) colorButtons[i].getBackground();
            drawable.setColor(themeColors[i]);
            // Buttons are compared by view id; the selected one gets a 5 px ring in a fixed
            // contrasting colour, while the others get a ring in their own fill colour so no ring
            // shows.
            if (colorButtons[i].getId() == selectedButton.getId()) {
                drawable.setStroke(5, -7566196);
            } else {
                drawable.setStroke(5, themeColors[i]);
            }
        }
    }

    private void updateFlipButtons() {
        // flipStyleIndex must be 0 to 3, or this array access throws.
        final Button selectedButton = effectButtons[flipStyleIndex];
        for (Button b : effectButtons) {
            GradientDrawable drawable = (GradientDrawable) b.getBackground();
            // The selected effect gets a 4 px ring and the menu text colour; the rest get a thin 1
            // px ring and a fixed dimmer text colour.
            if (b.getId() == selectedButton.getId()) {
                drawable.setStroke(4, -7566196);
                b.setTextColor(getResources().getColor(R.color.txt_color_reading_menu));
            } else {
                drawable.setStroke(1, -10987432);
                b.setTextColor(-1436720018);
            }
        }
    }

    private void tintSeekBars() {
        for (SeekBar seekBar : progressBars) {
            ((LayerDrawable) seekBar.getProgressDrawable())
                    .getDrawable(1).setColorFilter(getResources().getColor(R.color.txt_color_reading_menu), PorterDuff.Mode.SRC);
            // Thumb tinting is wrapped in a try block, and any exception from it is swallowed so
            // the loop goes on to the next bar.
            try {
                Drawable seekDraw = seekBar.getThumb();
                if (null != seekDraw) {
                    seekDraw.setColorFilter(getResources().getColor(R.color.txt_color_reading_menu), PorterDuff.Mode.SRC);
                }
            } catch (Exception e) {
            }
        }
    }

    private void bindViews(View parent) {
        rootLayout = (RelativeLayout) parent.findViewById(R.id.fragment_read_bg);
        pageView = (PageView) parent.findViewById(R.id.page_view);
        guideImage = (ImageView) parent.findViewById(R.id.frl_guide_iv);
        // The guide overlay stays visible until it is tapped, which stores "GUIDE_SHOWED_V2" in
        // onClick.
        if (!SettingUtil.getBoolean("GUIDE_SHOWED_V2", false)) {
            guideImage.setVisibility(View.VISIBLE);
        }
        topPanel = (RelativeLayout) parent.findViewById(R.id.prn_rl);
        backButton = (ImageButton) parent.findViewById(R.id.prn_back_ib);
        bookNameText = (TextView) parent.findViewById(R.id.prn_bookname_tv);
        moreButton = (ImageButton)parent.findViewById(R.id.prn_more_ib);

        bottomPanel = (RelativeLayout) parent.findViewById(R.id.prsl_rl);
        prevButton = (Button) parent.findViewById(R.id.prsl_pre_bt);
        nextButton = (Button) parent.findViewById(R.id.prsl_next_bt);
        progressLayout = (LinearLayout) parent.findViewById(R.id.prsl_ll_progress);
        progressBar = (SeekBar) parent.findViewById(R.id.prsl_progress_sb);
        catalogLayout = (LinearLayout) parent.findViewById(R.id.prsl_catalog_ll);
        moonLayout = (LinearLayout) parent.findViewById(R.id.prsl_moon_ll);
        settingLayout = (LinearLayout) parent.findViewById(R.id.prsl_setting_ll);
        moonImage = (ImageView) parent.findViewById(R.id.prsl_moon_iv);
        moonText = (TextView) parent.findViewById(R.id.prsl_moon_tv);

        settingsPanel = (RelativeLayout) parent.findViewById(R.id.prsm_rl);
        lightLayout = (LinearLayout) parent.findViewById(R.id.prsm_light_ll);
        subLightButton = (ImageButton) parent.findViewById(R.id.prsm_sub_light_bt);
        addLightButton = (ImageButton) parent.findViewById(R.id.prsm_add_light_bt);
        brightnessSeekBar = (SeekBar) parent.findViewById(R.id.prsm_light_sb);
        systemLightButton = (Button) parent.findViewById(R.id.prsm_system_light_bt);
        fontAddButton = (Button) parent.findViewById(R.id.prsm_font_add_bt);
        fontSubButton = (Button) parent.findViewById(R.id.prsm_font_sub_bt);
        fontSizeText = (TextView) parent.findViewById(R.id.prsm_font_size_tv);
        fontStyleButton = (Button) parent.findViewById(R.id.prsm_fontstyle_bt);
        colorOldButton = (Button) parent.findViewById(R.id.prsm_color_old_bt);
        colorNormalButton = (Button) parent.findViewById(R.id.prsm_color_normal_bt);
        colorEyeButton = (Button) parent.findViewById(R.id.prsm_color_eye_bt);
        colorNightButton = (Button) parent.findViewById(R.id.prsm_color_night_bt);
        effectPageButton = (Button) parent.findViewById(R.id.prsm_effect_page_bt);
        effectSliderButton = (Button) parent.findViewById(R.id.prsm_effect_slider_bt);
        effectNoneButton = (Button) parent.findViewById(R.id.prsm_effect_none_bt);
        effectScrollButton = (Button) parent.findViewById(R.id.prsm_effect_scroll_bt);

        loadingBar = (ProgressBar) parent.findViewById(R.id.frl_waiting_bar);

        menuPanel = (LinearLayout) parent.findViewById(R.id.prm_ll);
        addBookmarkText = (TextView) parent.findViewById(R.id.prm_add_bookmark_ll);
        bookInfoText = (TextView) parent.findViewById(R.id.prm_bookinfo_ll);
        downMoreText = (TextView) parent.findViewById(R.id.prm_down_more_ll);
        shareText = (TextView) parent.findViewById(R.id.prm_share_ll);

        bottomInfoLayout = (LinearLayout) parent.findViewById(R.id.prsi_ll);
        bottomPrevButton = (Button) parent.findViewById(R.id.prsi_pre_bt);
        bottomNextButton = (Button) parent.findViewById(R.id.prsi_next_bt);
        bottomProgressLayout = (LinearLayout) parent.findViewById(R.id.prsi_ll_progress);
        bottomProgressBar = (SeekBar) parent.findViewById(R.id.prsi_progress_sb);
        catalogText = (TextView) parent.findViewById(R.id.prsi_catalog_tv);
        bottomFontText = (TextView) parent.findViewById(R.id.prsi_font_tv);
        fontSizeLayout = (LinearLayout) parent.findViewById(R.id.prfi_ll);
        bottomFontSizeText = (TextView) parent.findViewById(R.id.prfi_font_size_tv);
        bottomFontAddButton = (Button) parent.findViewById(R.id.prfi_font_add_bt);
        bottomFontSubButton = (Button) parent.findViewById(R.id.prfi_font_sub_bt);

        // Built after the individual buttons are found, because the arrays hold the view
        // references themselves.
        colorButtons = new Button[]{colorOldButton, colorNormalButton, colorEyeButton, colorNightButton};
        effectButtons = new Button[]{effectPageButton, effectSliderButton, effectScrollButton, effectNoneButton};
        progressBars = new SeekBar[]{brightnessSeekBar, progressBar};
        // Read from the same key that applyReadTheme and setFontSize write, so size and colours
        // persist across sessions. With nothing stored, applySettings makes one of the midpoint size.
        paintInfo = SettingUtil.getObject("BookPageFactory_paint_info");
        // Falls back to a fresh KSPaintInfo's background colour when nothing is stored, since
        // paintInfo may still be null here.
        rootView.setBackgroundColor((paintInfo != null ? paintInfo : new KSPaintInfo()).getBgColor());
        // Runs after all panels are found, since it receives them as arguments.
        SystemBarUtils.validChildsFitWindowSystemProperty(rootLayout, bottomPanel, settingsPanel, bottomInfoLayout, fontSizeLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        progressBar.setOnSeekBarChangeListener(this);
        catalogLayout.setOnClickListener(this);
        moonLayout.setOnClickListener(this);
        settingLayout.setOnClickListener(this);

        // Widens the brightness bar's touch area: touches within 500 px above or below its hit
        // rect are forwarded to it, while touches further away return false and are not handled
        // here.
        lightLayout.setOnTouchListener((v, event) -> {
            Rect rect = new Rect();
            brightnessSeekBar.getHitRect(rect);
            if (event.getY() >= (rect.top - 500)
                    && event.getY() <= (rect.bottom + 500)) {
                // The forwarded event is moved to the bar's vertical centre, and x is made
                // relative to the bar and clamped to its width; for example with left 40 and width
                // 600, a touch at x 20 becomes 0 and one at x 700 becomes 600.
                float y = rect.top + rect.height() / 2;
                float x = event.getX() - rect.left;
                if (x < 0) x = 0;
                else if (x > rect.width()) x = rect.width();

                MotionEvent me = MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(), event.getAction(), x, y,
                        event.getMetaState());
                return brightnessSeekBar.onTouchEvent(me);
            } else {
                return false;
            }
        });
        // Same widened touch area as the brightness bar, here for the top reading progress bar.
        progressLayout.setOnTouchListener((v, event) -> {
            Rect rect = new Rect();
            progressBar.getHitRect(rect);
            if (event.getY() >= (rect.top - 500)
                    && event.getY() <= (rect.bottom + 500)) {
                float y = rect.top + rect.height() / 2;
                float x = event.getX() - rect.left;
                if (x < 0) x = 0;
                else if (x > rect.width()) x = rect.width();

                MotionEvent me = MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(), event.getAction(), x, y,
                        event.getMetaState());
                return progressBar.onTouchEvent(me);
            } else {
                return false;
            }
        });
        // Same widened touch area again, for the progress bar in the bottom info layout.
        bottomProgressLayout.setOnTouchListener((v, event) -> {
            Rect rect = new Rect();
            bottomProgressBar.getHitRect(rect);
            if (event.getY() >= (rect.top - 500)
                    && event.getY() <= (rect.bottom + 500)) {
                float y = rect.top + rect.height() / 2;
                float x = event.getX() - rect.left;
                if (x < 0) x = 0;
                else if (x > rect.width()) x = rect.width();

                MotionEvent me = MotionEvent.obtain(event.getDownTime(),
                        event.getEventTime(), event.getAction(), x, y,
                        event.getMetaState());
                return bottomProgressBar.onTouchEvent(me);
            } else {
                return false;
            }
        });
        subLightButton.setOnClickListener(this);
        addLightButton.setOnClickListener(this);
        brightnessSeekBar.setOnSeekBarChangeListener(this);
        systemLightButton.setOnClickListener(this);
        fontAddButton.setOnClickListener(this);
        fontSubButton.setOnClickListener(this);
        fontStyleButton.setOnClickListener(this);
        colorOldButton.setOnClickListener(this);
        colorNormalButton.setOnClickListener(this);
        colorEyeButton.setOnClickListener(this);
        colorNightButton.setOnClickListener(this);
        effectPageButton.setOnClickListener(this);
        effectSliderButton.setOnClickListener(this);
        effectNoneButton.setOnClickListener(this);
        effectScrollButton.setOnClickListener(this);
        addBookmarkText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        downMoreText.setOnClickListener(this);
        bookInfoText.setOnClickListener(this);
        bottomPrevButton.setOnClickListener(this);
        bottomNextButton.setOnClickListener(this);
        bottomProgressBar.setOnSeekBarChangeListener(this);
        catalogText.setOnClickListener(this);
        bottomFontAddButton.setOnClickListener(this);
        bottomFontSubButton.setOnClickListener(this);
        bottomFontText.setOnClickListener(this);
        guideImage.setOnClickListener(this);

        // The theme change callback receives the old and new theme ids and a tint value, but does
        // nothing with them.
        pageView.setOnThemeChangeListener((oldTid, newTid, tintHex) -> {
        });
        // Page changes are reported to the BookCenter singleton rather than handled here.
        pageView.setOnPageChangeListener(BookCenter.getSingleton());
        pageView.setTouchListener(new PageView.TouchListener() {
            @Override
            public void onMenuTouch() {
                toggleMenus();
            }

            @Override
            public void onOtherTouch() {
            }
        });

        // A centre tap is consumed (returns true) only when menus were open and got hidden;
        // otherwise false lets PageView handle the tap.
        pageView.setOnCenterClickListener(() -> {
            if (isMenusVisible()) {
                hideMenus();
                return true;
            } else {
                return false;
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.frl_guide_iv:
                SettingUtil.setBoolean("GUIDE_SHOWED_V2", true);
                guideImage.setVisibility(View.GONE);
                break;
            case R.id.prm_add_bookmark_ll:
                hideMenus();
                addBookmark();
                break;
            case R.id.prm_bookinfo_ll:
                hideMenus();
                showBookInfo();
                break;
            case R.id.prm_down_more_ll:
                hideMenus();
                downloadMore();
                break;
            case R.id.prm_share_ll:
                hideMenus();
                shareBook();
                break;
            case R.id.prn_back_ib:
                finishReading();
                break;
            case R.id.prn_more_ib:
                // Toggles the more menu; onMoreMenuOpened runs only when it opens, not when it
                // closes.
                if (menuPanel.getVisibility() == View.VISIBLE) {
                    menuPanel.setVisibility(View.GONE);
                } else {
                    menuPanel.setVisibility(View.VISIBLE);
                    onMoreMenuOpened();
                }
                break;
            case R.id.prsi_catalog_tv:
            case R.id.prsl_catalog_ll:
                showCatalog();
                break;
            case R.id.prsi_font_tv:
                // Swaps the bottom info layout for the font-size layout; hideMenus later sets both
                // to GONE.
                bottomInfoLayout.setVisibility(View.GONE);
                fontSizeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.prsm_sub_light_bt:

                // Steps brightness down by 10, clamped at 0; setProgress fires onProgressChanged,
                // which applies the new brightness.
                int beforeProgress = brightnessSeekBar.getProgress();
                beforeProgress -= 10;
                brightnessSeekBar.setProgress(beforeProgress < 0 ? 0 : beforeProgress);

                break;
            case R.id.prsm_add_light_bt:
                // Steps brightness up by 10, clamped at 255 here; setProgress triggers
                // onProgressChanged, which applies it.
                int progress = brightnessSeekBar.getProgress();
                progress += 10;
                brightnessSeekBar.setProgress(progress > 255 ? 255 : progress);
                break;
            case R.id.prsm_system_light_bt:
                // Passing -1 rather than a 0 to 255 level.
                ScreenBrightnessHelper.changeAppBrightness(getActivity(), -1);
                break;
            case R.id.prfi_font_add_bt:
            case R.id.prsm_font_add_bt:
                // Grows in steps of 5 while below maxTextSize. setFontSize runs even at the limit,
                // so the page is redrawn and paintInfo saved anyway.
                if (paintInfo.textSize < KSApplication.getInstance().maxTextSize) {
                    paintInfo.textSize += 5;
                    fontSizeText.setText((paintInfo.textSize - KSApplication.getInstance().minTextSize) + "");
                    bottomFontSizeText.setText((paintInfo.textSize - KSApplication.getInstance().minTextSize) + "");
                }
                setFontSize(paintInfo.textSize);
                break;
            case R.id.prfi_font_sub_bt:
            case R.id.prsm_font_sub_bt:
                // Only shrinks while at least 5 above minTextSize, so the size never drops below
                // minTextSize.
                if (paintInfo.textSize >= KSApplication.getInstance().minTextSize + 5) {
                    paintInfo.textSize -= 5;
                    fontSizeText.setText((paintInfo.textSize - KSApplication.getInstance().minTextSize) + "");
                    bottomFontSizeText.setText((paintInfo.textSize - KSApplication.getInstance().minTextSize) + "");
                }
                setFontSize(paintInfo.textSize);
                break;
            case R.id.prsm_color_old_bt:
                // Each theme button switches only when its theme is not already active, so tapping
                // the current theme does nothing.
                if (themeIndex != 0) {
                    switchTheme(0);
                }
                break;
            case R.id.prsm_color_normal_bt:
                if (themeIndex != 1) {
                    switchTheme(1);
                }
                break;
            case R.id.prsm_color_eye_bt:
                if (themeIndex != 2) {
                    switchTheme(2);
                }
                break;
            case R.id.prsm_color_night_bt:
                if (themeIndex != 3) {
                    switchTheme(3);
                }
                break;
            case R.id.prsm_effect_page_bt:
                // Each effect button calls setFlipStyle only when that style is not already set,
                // so the stored value and rings are left alone on a repeat tap.
                if (flipStyleIndex != 0) {
                    setFlipStyle(0);
                }
                break;
            case R.id.prsm_effect_slider_bt:
                if (flipStyleIndex != 1) {
                    setFlipStyle(1);
                }
                break;
            case R.id.prsm_effect_scroll_bt:
                if (flipStyleIndex != 2) {
                    setFlipStyle(2);
                }
                break;
            case R.id.prsm_effect_none_bt:
                if (flipStyleIndex != 3) {
                    setFlipStyle(3);
                }
                break;
            case R.id.prsi_next_bt:
            case R.id.prsl_next_bt:
                nextChapter();
                break;
            case R.id.prsi_pre_bt:
            case R.id.prsl_pre_bt:
                previousChapter();
                break;
            case R.id.prsl_moon_ll:
                // Entering night saves the current day theme first; leaving it restores that
                // theme, for example 2 then night then back to 2.
                if (themeIndex != 3) {
                    lastDayThemeIndex = themeIndex;
                    switchTheme(3);
                } else {
                    switchTheme(lastDayThemeIndex);
                }
                break;
            case R.id.prsl_setting_ll:
                // Replaces the bottom panel with the settings panel; isMenusVisible still reports
                // true, so a tap on the page hides everything.
                bottomPanel.setVisibility(View.GONE);
                settingsPanel.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        // the reading progress bars only turn pages when tracking stops
        if (seekBar != progressBar && seekBar != bottomProgressBar) {
            // Brightness follows the bar live while dragging and again on stop; setProgress from
            // the +/- buttons also lands here.
            if (seekBar == brightnessSeekBar) {
                ScreenBrightnessHelper.changeAppBrightness(getActivity(), progress);
            } else {
                int offset = progress - lastProgress;
                offset = Math.abs(offset);
                if (progress > lastProgress) {
                    for (int i = 0; i < offset; i++) {
                        pageView.nextPage();
                    }
                } else {
                    for (int i = 0; i < offset; i++) {
                        pageView.prevPage();
                    }
                }
                lastProgress = seekBar.getProgress();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Only the two reading progress bars record a start point; brightness needs none.
        if (seekBar == progressBar || seekBar == bottomProgressBar) {
            lastProgress = seekBar.getProgress();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Pages are turned one at a time from the drag start; for example starting at 3 and
        // stopping at 7 calls nextPage 4 times, stopping at 1 calls prevPage twice, and no
        // movement turns nothing.
        int progress = seekBar.getProgress();
        if (seekBar == progressBar || seekBar == bottomProgressBar) {
            int offset = progress - lastProgress;
            offset = Math.abs(offset);
            if (progress > lastProgress) {
                for (int i = 0; i < offset; i++) {
                    pageView.nextPage();
                }
            } else {
                for (int i = 0; i < offset; i++) {
                    pageView.prevPage();
                }
            }
            // Re-read from the bar so the next drag without a new start still measures from here.
            lastProgress = seekBar.getProgress();
        } else if (seekBar == brightnessSeekBar) {
            ScreenBrightnessHelper.changeAppBrightness(getActivity(), progress);
        }
    }

    /**
     * Closes the hosting activity; subclasses can override it.
     */
    protected void finishReading() {
        getActivity().finish();
    }

    protected void hideMenus() {
        // Re-enters fullscreen and immersive flags, undoing restoreSystemUi from showMenus.
        enterImmersiveUi();
        // On this branch the panels slide out and page touch is re-enabled when hideBottomAnim
        // ends; otherwise touch is re-enabled at once.
        if (EpdDisplay.getInstance().refreshDisplayType(false)) {
            initAnimations();
            topPanel.startAnimation(hideTopAnim);
            bottomPanel.startAnimation(hideBottomAnim);
        } else {
            pageView.setCanTouch(true);
        }
        // Every overlay, including the more menu and font-size layout, is set GONE whether or not
        // it was showing.
        topPanel.setVisibility(View.GONE);
        bottomPanel.setVisibility(View.GONE);
        settingsPanel.setVisibility(View.GONE);
        menuPanel.setVisibility(View.GONE);
        bottomInfoLayout.setVisibility(View.GONE);
        fontSizeLayout.setVisibility(View.GONE);
    }

    protected void toggleMenus() {
        if (isMenusVisible()) {
            hideMenus();
        } else {
            showMenus();
        }
    }

    /**
     * Shows the top and bottom panels, or the top panel and bottom info layout, depending on the
     * display type; page touch is disabled so taps reach the menus.
     */
    protected void showMenus() {
        // For night theme the panel backgrounds are reset before showing; on the branch that is
        // not refreshDisplayType(false) they get the bordered light drawables, matching
        // applyTheme.
        if (themeIndex == 3) {//黑屏主题
            if (!EpdDisplay.getInstance().refreshDisplayType(false)) {//标准屏
                topPanel.setBackgroundResource(R.drawable.bottomborder);
                bottomPanel.setBackgroundColor(getResources().getColor(R.color.white));
                menuPanel.setBackgroundResource(R.drawable.notopborder);
            } else {
                //上下面板背景设置黑色
                topPanel.setBackgroundColor(getResources().getColor(R.color.black));
                bottomPanel.setBackgroundColor(getResources().getColor(R.color.black));
                menuPanel.setBackgroundColor(getResources().getColor(R.color.black));
            }
        }

        // On this branch page touch is disabled by showBottomAnim's start listener rather than
        // directly.
        if (EpdDisplay.getInstance().refreshDisplayType(false)) {//墨水屏
            initAnimations();
            bottomPanel.setVisibility(View.VISIBLE);
            bottomPanel.startAnimation(showBottomAnim);
            topPanel.setVisibility(View.VISIBLE);
            topPanel.startAnimation(showTopAnim);
        } else {//标准屏
            pageView.setCanTouch(false);
            topPanel.setVisibility(View.VISIBLE);
            bottomInfoLayout.setVisibility(View.VISIBLE);
        }
        // Restores the window's original system UI flags so the bars are visible while the menus
        // are open.
        restoreSystemUi();
    }

    private void initAnimations() {
        // All four animations are created together, so checking one is enough to skip reloading
        // them.
        if (showTopAnim != null) {
            return;
        }
        showTopAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_top_in);
        hideTopAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_top_out);
        showBottomAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_bottom_in);
        showBottomAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                pageView.setCanTouch(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        hideBottomAnim = AnimationUtils.loadAnimation(getActivity(),
                R.anim.slide_bottom_out);
        hideBottomAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                pageView.setCanTouch(true);
            }
        });

        // Only the hide animations get a fixed 200 ms; the show animations keep the durations from
        // their resources.
        hideTopAnim.setDuration(200);
        hideBottomAnim.setDuration(200);
    }

    protected boolean isMenusVisible() {
        // The more menu and font-size layout are not counted, so with only one of them showing
        // this returns false.
        return topPanel.getVisibility() != View.GONE
                || bottomPanel.getVisibility() != View.GONE
                || settingsPanel.getVisibility() != View.GONE
                || bottomInfoLayout.getVisibility() != View.GONE;
    }

    private void restoreSystemUi() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decorView.setSystemUiVisibility(originalUiFlags);
    }

    private void enterImmersiveUi() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        decorView.setSystemUiVisibility(immersiveUiFlags);
    }


    /**
     * Sets both reading progress bars to the same value; onProgressChanged ignores these bars, so
     * this never turns pages.
     */
    protected void syncProgress(int progress) {
        progressBar.setProgress(progress);
        bottomProgressBar.setProgress(progress);
    }

    /**
     * Redraws at the new size and saves paintInfo, which the caller has already updated, under the
     * shared settings key.
     */
    void setFontSize(int textSize) {
        pageView.setTextSize(textSize);
        pageView.refreshPage();
        SettingUtil.saveObject("BookPageFactory_paint_info", paintInfo);
    }

    void showCatalog() {
        hideMenus();
        // Night styling is used only for theme 3 and only when refreshDisplayType(false) is true.
        boolean isNight = false;
        if (themeIndex == 3) {
            isNight = true;
        }
        if (!EpdDisplay.getInstance().refreshDisplayType(false)) {
            isNight = false;
        }
        // The popup is created once with the night flag of that moment; later calls reuse it and
        // pass the current flag to refresh.
        if (catalogDialog == null) {
            catalogDialog = new LeftMenuPopup(getActivity(), isNight);
        }
        // The current content_id of the BookCenter read info is passed in, and the listener is set
        // again on each open.
        catalogDialog.refresh(rootView, BookCenter.getSingleton().getReadInfo().content_id, isNight);
        catalogDialog.setListener(this);
    }

    void hideCatalogIfShowing() {
        if (catalogDialog != null && catalogDialog.isShowing()) catalogDialog.close();
    }

    public boolean isNightTheme() {
        return themeIndex == 3;
    }

    @Override
    public void onChapterSelected(KSChapterBean bean) {
        // A null chapter is ignored; otherwise the popup closes before the chapter opens.
        if (bean == null) {
            return;
        }
        if (catalogDialog != null) {
            catalogDialog.dismiss();
        }
        BookCenter.getSingleton().openChpater(bean.content_id);
    }

    @Override
    public void onBookmarkSelected(KSBookmarkBean bookMark) {
        if (bookMark == null) {
            return;
        }
        // Opens the bookmark's chapter at its saved page, then closes the popup.
        BookCenter.getSingleton().openBookMarkChpater(bookMark.content_id, bookMark.current_page);
        if (catalogDialog != null) {
            catalogDialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Menus are always hidden on resume, which also puts the window back into immersive mode.
        hideMenus();
        // On a non-default display, panel theming is reapplied without touching page colours and
        // mode 3 is forced; otherwise the stored flip style is restored, in both cases posted to
        // run after pending layout.
        if (!EpdDisplay.getInstance().isDefaultDisplay()) {
            applyTheme(themeIndex, true);
            pageView.post(() -> pageView.setPageAnimMode(3));
        } else {
            pageView.post(() -> pageView.setPageAnimMode(flipStyleIndex));
        }
        //显示屏改变检测
        displayReceiver = new DisplayChangeReceiver();
        IntentFilter filter = new IntentFilter("com.hmct.action.displaychanged");
        getActivity().registerReceiver(displayReceiver, filter);
    }

    /**
     * Reacts to the display-change broadcast by rerunning the full theme, including page colours,
     * hiding the menus and then choosing the page animation for the current display type.
     */
    class DisplayChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchTheme(themeIndex);
            hideMenus();
            pageView.post(() -> {
                if (EpdDisplay.getInstance().refreshDisplayType(false)) {//墨水屏
                    pageView.setPageAnimMode(flipStyleIndex);
                } else {
                    pageView.setPageAnimMode(3);
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Matches the registration in onResume.
        if (displayReceiver != null) getActivity().unregisterReceiver(displayReceiver);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hooks for subclasses: initData runs last in onCreateView after views, listeners and settings
     * are ready, and the menu actions are called from onClick, mostly after hideMenus.
     */
    abstract void initData();

    abstract void shareBook();

    abstract void showBookInfo();

    abstract void downloadMore();

    abstract void nextChapter();

    abstract void previousChapter();

    abstract void addBookmark();

    abstract void onMoreMenuOpened();
}
