/*
 * Shows a panel of reading options for rich text (font size level, font family, letter case style
 * and a day or night colour pair), keeps the current choice in fields and reports each change to a
 * Controller. Each constructor calls init, which inflates the layout, looks up the option views
 * and installs a no-op controller through setController. setController loads the saved values from
 * the named SharedPreferences file, then initUI marks the matching views, pushes the values to the
 * controller and attaches listeners. Taps go through the setters, which update selection state,
 * field and controller together. toggle shows or hides the panel, and hiding it saves the choices.
 */
package com.selsaria.viewerplus.application.richtext.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selsaria.logger.Logger;
import com.selsaria.logger.LoggerFactory;
import com.selsaria.viewerplus.R;
import com.selsaria.viewerplus.core.VPApplication;

public class RichTextSettingsPopup extends LinearLayout {

    /**
     * Day mode background; also the fallback when no background colour is saved, and the value
     * that makes the day option start selected.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#FFFFFF";

    /**
     * Day mode font colour and the fallback when no font colour is saved.
     */
    private static final String DEFAULT_FONT_COLOR = "#000000";

    /**
     * Logger for this class
     */
    private static final Logger log = LoggerFactory.getLogger(RichTextSettingsPopup.class);

    /**
     * Default SharedPreferences file name, used until setController is given another one.
     */
    public static final String PREFS_RICHTEXT_OPTIONS = "richtext_txt_opt_prefs";

    /**
     * Keys in the preferences file; the three enum values are stored as their constant names, the
     * two colours as the strings kept in the fields.
     */
    private static final String PREF_FONT_SIZE_LEVEL = "font_size_level";

    private static final String PREF_FONT_FAMILY = "font_family";

    private static final String PREF_FONT_STYLE = "font_style";

    private static final String PREF_FONT_COLOR = "font_color";

    private static final String PREF_BACKGROUND_COLOR = "background_color";

    /**
     * Current font size level
     */
    private FontSizeLevel mCurrentFontSizeLevel = DEFAULT_FONT_SIZE_LEVEL;

    /**
     * Static constants are initialised when the class loads, before any instance exists, so the
     * instance field initialisers above read the real defaults even though they appear earlier in
     * the source.
     */
    private static final FontSizeLevel DEFAULT_FONT_SIZE_LEVEL = FontSizeLevel.D;

    /**
     * Current font family
     */
    private FontFamily mCurrentFontFamily = DEFAULT_FONT_FAMILY;

    private static final FontFamily DEFAULT_FONT_FAMILY = FontFamily.EASY_READING;

    /**
     * Current font style
     */
    private FontStyle mCurrentFontStyle = DEFAULT_FONT_STYLE;

    private static final FontStyle DEFAULT_FONT_STYLE = FontStyle.NORMAL;

    /**
     * Colours are kept as strings such as "#000000"; setDayMode, setNightMode and loadPreferences
     * change them, and they are sent to the controller as a pair.
     */
    protected String mCurrentFontColor = DEFAULT_FONT_COLOR;

    protected String mCurrentBackgroundColor = DEFAULT_BACKGROUND_COLOR;

    /**
     * Main container
     */
    private LinearLayout mainContainerOptions;

    /**
     * View for font size
     */
    private RadioGroup fontSizeRadioGroup;

    private ImageButton decreaseFont;

    private ImageButton increaseFont;

    /**
     * View for font families
     */
    private TextView fontSansSerif;

    private TextView fontSerif;

    private TextView fontEasyReading;

    /**
     * View for styles
     */
    private TextView styleNormal;

    private TextView styleLowerCase;

    private TextView styleUpperCase;

    private TextView mDayMode;

    private TextView mNightMode;

    /**
     * Set by init to an EmptyController, so the setters have a controller to call before the host
     * supplies a real one.
     */
    protected Controller mController;

    /**
     * Name of the SharedPreferences file read by loadPreferences and written by savePreferences.
     */
    private String mPreferences = PREFS_RICHTEXT_OPTIONS;

    /**
     * Tracks whether open or close ran last, not the view's real visibility, so the first toggle
     * calls open even if the layout already shows the panel.
     */
    private boolean mIsOpened = false;

    /**
     * Each constructor runs init after the superclass sets up the view, so a popup built from XML
     * or from code starts with its views bound and its saved preferences loaded.
     */
    public RichTextSettingsPopup( Context context, AttributeSet attrs,
                                  int defStyle ) {
        super( context, attrs, defStyle );
        init( context );
    }

    public RichTextSettingsPopup( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init( context );
    }

    public RichTextSettingsPopup( Context context ) {
        super( context );
        init( context );
    }

    /**
     * Inflates the options layout into this view itself, then binds the child views; the lookups
     * must come before setController because initUI reads and wires them.
     */
    public void init( Context context ) {

        inflate( context, R.layout.view_richtext_options, this );

        /* Views */
        mainContainerOptions = (LinearLayout) findViewById( R.id.container_richtext_options );
        fontSizeRadioGroup = (RadioGroup) findViewById( R.id.font_size_radio_group );
        decreaseFont = (ImageButton) findViewById( R.id.richtext_font_size_decrease );
        increaseFont = (ImageButton) findViewById( R.id.richtext_font_size_increase );
        fontSansSerif = (TextView) findViewById( R.id.text_option_font_sans_serif );
        fontSerif = (TextView) findViewById( R.id.text_option_font_serif );

        fontEasyReading = (TextView) findViewById( R.id.text_option_font_easyreading );
        styleNormal = (TextView) findViewById( R.id.text_option_font_normal );
        styleLowerCase = (TextView) findViewById( R.id.text_option_font_lowercase_normal );
        styleUpperCase = (TextView) findViewById( R.id.text_option_font_uppercase );
        mDayMode = (TextView) findViewById(R.id.text_option_day_mode);
        mNightMode = (TextView) findViewById( R.id.text_option_night_mode);

        // Loads saved values under the default file name and wires the UI with a no-op controller,
        // so the panel works before the host calls setController.
        setController( new EmptyController(), PREFS_RICHTEXT_OPTIONS );

    }

    /**
     * Runs again on each setController call; every listener setter used here replaces the earlier
     * listener, so repeated runs do not stack listeners.
     */
    private void initUI() {
        // Init values
        setFontSize( mCurrentFontSizeLevel );
        setFontStyle( mCurrentFontStyle );
        setFontFamily( mCurrentFontFamily );
        // Colours are reported directly rather than through setDayMode or setNightMode, because a
        // saved colour pair may match neither.
        mController.onFontAndBackgroundColorChange( mCurrentFontColor, mCurrentBackgroundColor );
        // Day is marked only for a white background and night only for black, so any other saved
        // background leaves both unmarked.
        if ( mDayMode != null ) {
            mDayMode.setSelected( DEFAULT_BACKGROUND_COLOR.equals( mCurrentBackgroundColor ) );
        }
        if ( mNightMode != null ) {
            mNightMode.setSelected( "#000000".equals( mCurrentBackgroundColor ) );
        }

        // Set listeners
        // mainContainerOptions
        setCheckedAtPosition( mCurrentFontSizeLevel.ordinal() );
        // Just above, the radio child for the loaded level is clicked; on the first run the radio
        // listener is not attached yet, so the direct setFontSize call is what reports the size. A
        // tap on the container closes the panel and so saves the current choices.
        mainContainerOptions.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                close();
            }

        } );

        // font families
        fontSansSerif.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                setFontFamily( FontFamily.SANS_SERIF );
            }
        } );
        fontSerif.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                setFontFamily( FontFamily.SERIF );
            }
        } );
        fontEasyReading.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                setFontFamily( FontFamily.EASY_READING );
            }
        } );
        // font styles
        styleUpperCase.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                setFontStyle( FontStyle.UPPERCASE );
            }
        } );
        styleLowerCase.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                setFontStyle( FontStyle.LOWERCASE );
            }
        } );
        styleNormal.setOnClickListener( new OnClickListener() {

            @Override
            public void onClick( View v ) {
                setFontStyle( FontStyle.NORMAL );
            }
        } );

        // Font size
        fontSizeRadioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged( RadioGroup group, int checkedId ) {
                // Maps the checked radio child to a level by its index, so the group's children
                // must follow the order of the FontSizeLevel constants: the fourth child (index 3)
                // gives D, zoom 100.
                int position = getPositionForId( checkedId );
                FontSizeLevel levelToSet = FontSizeLevel.values()[ position ];
                log.debug( "onCheckedChanged - level to set " + levelToSet );
                setFontSize( levelToSet );
            }
        } );

        // The plus and minus buttons do not call setFontSize themselves; they move the level and
        // click the matching radio child, so the radio listener above reports the change.
        increaseFont.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                increaseFontSize();
            }
        } );

        decreaseFont.setOnClickListener( new OnClickListener() {
            @Override
            public void onClick( View v ) {
                decreaseFontSize();
            }
        } );

        // Night mode
        if ( mNightMode != null ) {
            // The day and night views are optional in the layout, so their listeners are attached
            // only when the view exists.
            mNightMode.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View view ) {
                    setNightMode();
                }
            } );
        }
        if ( mDayMode != null ) {
            mDayMode.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View view ) {
                    setDayMode();
                }
            } );
        }
    }

    /**
     * Each enum value is read back with valueOf on the stored name, so a stored string that is not
     * a constant name makes valueOf throw IllegalArgumentException; missing keys fall back to the
     * defaults. Mode 0 is Context.MODE_PRIVATE.
     */
    private void loadPreferences() {

        SharedPreferences prefs = VPApplication.getInstance()
                .getSharedPreferences( mPreferences, 0 );
        mCurrentFontSizeLevel = FontSizeLevel.valueOf( prefs.getString(
                PREF_FONT_SIZE_LEVEL, DEFAULT_FONT_SIZE_LEVEL.toString() ) );
        mCurrentFontFamily = FontFamily.valueOf( prefs.getString( PREF_FONT_FAMILY,
                DEFAULT_FONT_FAMILY.toString() ) );
        mCurrentFontStyle = FontStyle.valueOf( prefs.getString( PREF_FONT_STYLE,
                                                                DEFAULT_FONT_STYLE.toString() ) );
        mCurrentFontColor = prefs.getString( PREF_FONT_COLOR, DEFAULT_FONT_COLOR );
        mCurrentBackgroundColor = prefs.getString( PREF_BACKGROUND_COLOR, DEFAULT_BACKGROUND_COLOR );
        log.debug( "Preferences loaded: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - "
                + mCurrentFontStyle );
    }

    /**
     * Writes all five values under mPreferences; commit writes synchronously on the calling
     * thread. Enum values are stored through toString, which for these enums is the constant name,
     * matching valueOf in loadPreferences.
     */
    public void savePreferences() {

        SharedPreferences.Editor editor = VPApplication.getInstance()
                .getSharedPreferences( mPreferences, 0 ).edit();
        editor.putString( PREF_FONT_SIZE_LEVEL, mCurrentFontSizeLevel.toString() );
        editor.putString( PREF_FONT_FAMILY, mCurrentFontFamily.toString() );
        editor.putString( PREF_FONT_STYLE, mCurrentFontStyle.toString() );
        editor.putString( PREF_FONT_COLOR, mCurrentFontColor );
        editor.putString( PREF_BACKGROUND_COLOR, mCurrentBackgroundColor );
        editor.commit();
        log.debug( "Preferences saved: " + mCurrentFontFamily + " - " + mCurrentFontSizeLevel + " - "
                + mCurrentFontStyle );
    }

    public FontFamily getFontFamily() {
        return mCurrentFontFamily;
    }

    public FontStyle getFontStyle() {
        return mCurrentFontStyle;
    }

    public FontSizeLevel getFontSizeLevel() {
        return mCurrentFontSizeLevel;
    }

    public String getFontColor() {
        return mCurrentFontColor;
    }

    public String getBackgroundColor() {
        return mCurrentBackgroundColor;
    }

    /**
     * Marks exactly one of the three style views, stores the style and notifies the controller;
     * the controller is called even when the style is unchanged.
     */
    protected void setFontStyle( FontStyle style ) {
        log.debug( "setFontStyle: " + style );
        switch ( style ) {
        case LOWERCASE:
            styleLowerCase.setSelected( true );
            styleNormal.setSelected( false );
            styleUpperCase.setSelected( false );
            break;
        case UPPERCASE:
            styleUpperCase.setSelected( true );
            styleNormal.setSelected( false );
            styleLowerCase.setSelected( false );
            break;
        case NORMAL:
            styleNormal.setSelected( true );
            styleLowerCase.setSelected( false );
            styleUpperCase.setSelected( false );
            break;
        }
        mCurrentFontStyle = style;
        mController.onFontStyleChanged( mCurrentFontStyle );
    }

    /**
     * Follows the same pattern as setFontStyle for the three family views; the controller receives
     * the enum, whose getValue gives the font name string.
     */
    protected void setFontFamily( FontFamily family ) {
        log.debug( "setFontFamily: " + family );
        switch ( family ) {
        case EASY_READING:
            fontEasyReading.setSelected( true );
            fontSerif.setSelected( false );
            fontSansSerif.setSelected( false );
            break;
        case SANS_SERIF:
            fontSansSerif.setSelected( true );
            fontSerif.setSelected( false );
            fontEasyReading.setSelected( false );
            break;
        case SERIF:
            fontSerif.setSelected( true );
            fontSansSerif.setSelected( false );
            fontEasyReading.setSelected( false );
            break;
        }
        mCurrentFontFamily = family;
        mController.onFontFamilyChanged( mCurrentFontFamily );
    }

    /**
     * Only stores and reports the level; the radio group is moved by setCheckedAtPosition, not
     * here.
     */
    protected void setFontSize( FontSizeLevel level ) {
        log.debug( "setFontSize: " + level );
        mCurrentFontSizeLevel = level;
        mController.onFontSizeChanged( mCurrentFontSizeLevel );
    }

    /**
     * The field is updated before the click, so the radio listener reports the new level; at G the
     * level stays G and the click targets the child that is already current.
     */
    protected void increaseFontSize() {
        mCurrentFontSizeLevel = FontSizeLevel.increase( mCurrentFontSizeLevel );
        log.debug( "increased to " + mCurrentFontSizeLevel );
        setCheckedAtPosition( mCurrentFontSizeLevel.ordinal() );
    }

    protected void decreaseFontSize() {
        mCurrentFontSizeLevel = FontSizeLevel.decrease( mCurrentFontSizeLevel );
        log.debug( "decreased to " + mCurrentFontSizeLevel );
        setCheckedAtPosition( mCurrentFontSizeLevel.ordinal() );
    }

    /**
     * Clicks the radio group child at index, which is expected to equal a FontSizeLevel ordinal;
     * clicking a child checks it, and the group's listener fires when the checked child changes.
     */
    protected void setCheckedAtPosition( int index ) {
        fontSizeRadioGroup.getChildAt( index ).performClick();
    }

    /**
     * Returns the index of the child with this id within the group, the inverse of
     * setCheckedAtPosition.
     */
    protected int getPositionForId( int id ) {
        View view = fontSizeRadioGroup.findViewById( id );
        return fontSizeRadioGroup.indexOfChild( view );
    }

    /**
     * Resets to black text on white and marks the day view; the colour pair is reported before the
     * selection changes.
     */
    protected void setDayMode() {
        log.debug("setDayMode");
        mCurrentBackgroundColor = DEFAULT_BACKGROUND_COLOR;
        mCurrentFontColor = DEFAULT_FONT_COLOR;
        mController.onFontAndBackgroundColorChange( mCurrentFontColor, mCurrentBackgroundColor );
        mDayMode.setSelected( true );
        mNightMode.setSelected( false );
    }

    /**
     * Black background with white text, the inverse of day mode; initUI recognises it by the
     * "#000000" background.
     */
    protected void setNightMode() {
        log.debug( "setNightMode" );
        mCurrentBackgroundColor = "#000000";
        mCurrentFontColor = "#FFFFFF";
        mController.onFontAndBackgroundColorChange( mCurrentFontColor, mCurrentBackgroundColor );
        mDayMode.setSelected( false );
        mNightMode.setSelected( true );
    }

    public void toggle() {
        if ( mIsOpened ) {
            close();
        } else {
            open();
        }
    }

    /**
     * Hides the panel, clears the flag, tells the controller and then persists, in that order, so
     * every close saves the choices made while the panel was open.
     */
    private void close() {
        setVisibility( View.GONE );
        mIsOpened = false;
        mController.onClosed();
        savePreferences();
    }

    /**
     * Opening does not reload preferences; the fields already hold the latest values.
     */
    private void open() {
        setVisibility( View.VISIBLE );
        mIsOpened = true;
        mController.onOpened();
    }

    /**
     * Switching controller or file reloads every value from the named file and rebuilds the UI
     * state, so changes not yet saved are replaced by what that file holds.
     */
    public void setController( Controller controller, String preferences ) {
        mPreferences = preferences;
        mController = controller;
        loadPreferences();
        initUI();
    }

    public Controller getController() {
        return mController;
    }

    public enum FontStyle {
        NORMAL, LOWERCASE, UPPERCASE
    };

    /**
     * Enum for font family
     */
    public enum FontFamily {
        /**
         * Each constant carries the font name returned by getValue.
         */
        SANS_SERIF( "helvetica" ), SERIF( "garamond" ), EASY_READING( "easyReading" ); // font-family:
        // EasyReading

        String value;

        private FontFamily( String value ) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    };

    /**
     * Enum for font size level
     */
    public enum FontSizeLevel {
        /**
         * Levels are ordered by ordinal, which the radio group positions and increase and decrease
         * rely on; D (100) is the default.
         */
        A( 70 ), B( 80 ), C( 90 ), D( 100 ), E( 110 ), F( 120 ), G( 140 );

        int zoomLevel;

        private FontSizeLevel( int zoomLevel ) {
            this.zoomLevel = zoomLevel;
        }

        /**
         * Steps one level down and stops at A: from D the result is C (90), from A it is A again.
         */
        public static FontSizeLevel decrease( FontSizeLevel fontSizeLevel ) {
            int currentOrdinal = fontSizeLevel.ordinal();
            return currentOrdinal >= 1 ? FontSizeLevel.values()[ currentOrdinal - 1 ] : fontSizeLevel;
        }

        /**
         * Steps one level up and stops at the last constant: from F the result is G (140), from G
         * it stays G.
         */
        public static FontSizeLevel increase( FontSizeLevel fontSizeLevel ) {
            int currentOrdinal = fontSizeLevel.ordinal();
            return currentOrdinal < FontSizeLevel.values().length - 1 ? FontSizeLevel.values()[ currentOrdinal + 1 ]
                    : fontSizeLevel;
        }

        public int getZoomLevel() {
            return zoomLevel;
        }
    };

    /**
     * Callbacks the popup fires on each option change and on open and close; the host implements
     * them to apply the choices.
     */
    public interface Controller {

        void onFontSizeChanged( FontSizeLevel level );

        void onFontFamilyChanged( FontFamily family );

        void onFontStyleChanged( FontStyle fontStyle );

        void onFontAndBackgroundColorChange( String currentFontColor, String currentBackgroundColor );

        void onOpened();

        void onTtsSelected();

        void onClosed();
    }

    /**
     * No-op controller installed by init, so the setters have a controller to call before the host
     * supplies one through setController.
     */
    private class EmptyController implements Controller {

        @Override
        public void onFontSizeChanged( FontSizeLevel level ) {
        }

        @Override
        public void onFontFamilyChanged( FontFamily family ) {
        }

        @Override
        public void onFontStyleChanged( FontStyle fontStyle ) {
        }

        @Override
        public void onFontAndBackgroundColorChange( String currentFontColor, String currentBackgroundColor ) {
        }

        @Override
        public void onOpened() {
        }

        @Override
        public void onTtsSelected() {
        }

        @Override
        public void onClosed() {
        }

    }
}
