/*
 * Builds and shows themed dialogs inside a DialogFragment, either as a centred AlertDialog or as a
 * fullscreen dialog. Callers construct it with an Activity, set the title, message, content views,
 * buttons and title-bar extras, and then call show, which commits the fragment. The framework then
 * runs onCreate, which sets theme colours and button drawables, followed by onCreateDialog and
 * onCreateView, where createView assembles the title row, separator, message, content and button
 * row from the stored settings. Static fields hold app-wide defaults for style, animation, text
 * sizes and a left title image, read when an instance is created or shown. Button clicks forward
 * to DialogInterface listeners with indices 0, 1 and 2, and dismiss the dialog unless auto dismiss
 * is off.
 */
package com.cyratia.share.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

public class MyDialogFragment extends DialogFragment
{
    /**
     * Window animation used for fullscreen dialogs that set no animation of their own; 0 means
     * none is applied.
     */
    public static int def_anim_style = 0;
    /**
     * Default message size in sp, copied into each new instance's messageTextSize when the
     * instance is created.
     */
    public static int MESSAGE_TEXT_SIZE = 18;

    static int BACKGROUND_COLOR_LIGHT = Color.WHITE;
    static int BACKGROUND_COLOR_DARK  = 0xFF303030;

    /**
     * Title colour for light styles; it is also the fill colour of the pressed button drawable in
     * every style.
     */
    public static int TITLE_TEXT_COLOR_LIGHT = 0xFF0077CC;
    public static int TITLE_TEXT_COLOR_DARK  = Color.WHITE;

    public static int TITLE_TEXT_SIZE = 25;

    /**
     * The style constants are indices into dialog_styles, so they must stay in step with that
     * array's order.
     */
    public static int STYLE_TRADITIONAL = 0;
    public static int STYLE_HOLO_DARK = 1;
    public static int STYLE_HOLO_LIGHT = 2;
    public static int STYLE_MATERIAL_DARK = 3;
    public static int STYLE_MATERIAL_LIGHT = 4;

    /**
     * Index 0 holds 0, meaning no theme resource, and serves the traditional style.
     */
    public static int dialog_styles[] =
        {0, android.R.style.Theme_Holo, android.R.style.Theme_Holo_Light, android.R.style.Theme_Material, android.R.style.Theme_Material_Light};

    /**
     * Read when an instance is created, so changing it later doesn't affect dialogs already
     * constructed.
     */
    public static int def_style = STYLE_HOLO_LIGHT; // controls app dialogs
    public static void setStyle(int style) {def_style = style;}
    public static int getStyle() {return def_style;}
    public static void setDefAnimationStyle(int anim_style) {def_anim_style = anim_style;}

    /**
     * Wraps a context with the theme of the app-wide default style, not the style of any dialog
     * instance.
     */
    public static Context wrapContext(Context ctx)
    {
        return new ContextThemeWrapper(ctx, dialog_styles[def_style]);
    }

    private static int global_title_button_left_img = 0;
    public static void setGlobalTitleButtonLeft(int img)
    { // image shown at the left of the title of fullscreen dialogs that set no left title button of their own
        global_title_button_left_img = img;
    }

    /**
     * True for the two dark styles; decides the separator and message text colours in createView.
     */
    boolean dark_mode()
    {
        return (style == STYLE_HOLO_DARK || style == STYLE_MATERIAL_DARK);
    }

    /**
     * True for the Holo styles, which get the stroked button background and the platform check and
     * radio drawables.
     */
    boolean holo()
    {
        return (style == STYLE_HOLO_DARK || style == STYLE_HOLO_LIGHT);
    }

    /**
     * Set by the Activity constructors; a fragment re-created through the no-argument constructor
     * gets it from getActivity in onCreateView.
     */
    Activity activity;
    /**
     * Themed wrapper of the activity, used for every view this class creates; null after
     * re-creation through the no-argument constructor.
     */
    Context context;
    LayoutInflater inflater;

    /**
     * Null means createView adds no title row at all.
     */
    String title = null;
    /**
     * Fragment manager tag that show uses to find and remove an earlier dialog with the same tag
     * before adding this one.
     */
    String tag = "MyDialogFragment";

    CharSequence message;
    /**
     * Vertical LinearLayout wrapping the views passed to setView and addView; null until one of
     * them is called.
     */
    View contentView;
    TextView title_tv;
    /**
     * Set by addListView; when present, createView doesn't wrap the content in a ScrollView.
     */
    ListView listView;

    View.OnClickListener onTitleClickListener;
    private android.content.DialogInterface.OnClickListener onClickListenerLeft;
    private android.content.DialogInterface.OnClickListener onClickListenerRight;
    android.content.DialogInterface.OnCancelListener onCancelListener;
    android.content.DialogInterface.OnDismissListener onDismissListener;
    android.content.DialogInterface.OnShowListener onShowListener;
    /**
     * Click listeners for the neutral (0), negative (1) and positive (2) buttons; the index is
     * also the value passed as which.
     */
    android.content.DialogInterface.OnClickListener onClickListener0;
    android.content.DialogInterface.OnClickListener onClickListener1;
    android.content.DialogInterface.OnClickListener onClickListener2;

    boolean auto_scroll = true;
    /**
     * Index into dialog_styles, defaulting to the app-wide style at construction time.
     */
    int style = def_style;
    int anim_style = 0;
    boolean fullscreen = false;

    /**
     * Replaced in onCreate by the light or dark theme default unless setBackgroundColor has set
     * backgroundColorSet.
     */
    int backgroundColor  =  BACKGROUND_COLOR_LIGHT;
    boolean backgroundColorSet = false;
    int dividerColor     =  0xFFAAAAFF;
    /**
     * Divider height in raw pixels for list views made by newListView.
     */
    int dividerHeight    =  1;
    int viewLeftMargin   =  0;
    int titleTextColor   =  TITLE_TEXT_COLOR_LIGHT;
    int titleTextSize    =  TITLE_TEXT_SIZE;
    int messageTextSize  =  MESSAGE_TEXT_SIZE;
    int buttonTextSize   =  17;
    int checkBoxTextSize =  18;
    int radioButtonTextSize =  18;

    String button0_text = null;
    String button1_text = null;
    String button2_text = null;

    /**
     * Created by add_buttons when the view is built; null before that, and for any button whose
     * label was never set.
     */
    Button button0 = null;
    Button button1 = null;
    Button button2 = null;

    /**
     * Stroked rectangle drawn around buttons at rest, with a filled rectangle shown while pressed;
     * both are built in onCreate, so they are null before it runs.
     */
    ShapeDrawable button_up;
    ShapeDrawable button_down;

    /**
     * Counts calls to the three button setters, so setting the same button twice counts twice; it
     * is only tested against zero.
     */
    int button_count = 0;

    /**
     * 0 means use the global left image; -1, which show sets for non-fullscreen dialogs, and any
     * other non-positive value mean no left button.
     */
    private int title_button_left_img = 0;
    private int title_button_right_img = 0;
    private int title_button_padding = 0;
    private View title_view_right = null;

    /**
     * Created by createView when an image is set; whether title_button_left exists also decides
     * the title text padding.
     */
    private ImageButton title_button_left  = null;
    private ImageButton title_button_right = null;

    boolean auto_dismiss = true; // dismiss dialog when a button is clicked

    public MyDialogFragment()
    {
    }

    /**
     * The themed context and inflater are fixed here from the default style, and every view
     * created later uses this theme.
     */
    public MyDialogFragment(Activity activity)
    {
        this.activity = activity;

        context = new ContextThemeWrapper(this.activity, dialog_styles[style]);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MyDialogFragment(Activity activity, String title)
    {
        this.activity = activity;
        this.title = title;

        context = new ContextThemeWrapper(this.activity, dialog_styles[style]);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * style must be a valid index into dialog_styles, or the array lookup throws.
     */
    public MyDialogFragment(Activity activity, int style)
    {
        this.activity = activity;
        this.style = style;

        context = new ContextThemeWrapper(this.activity, dialog_styles[this.style]);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public MyDialogFragment(Activity activity, String title, int style)
    {
        this.activity = activity;
        this.title = title;
        this.style = style;

        context = new ContextThemeWrapper(this.activity, dialog_styles[this.style]);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel. At 480 dpi the scale is 3, so pix(8)
     * gives 24 and pix(0.5f) gives 2, because 1.5 + 0.5 is truncated to 2.
     */
    int pix(float dp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int pix = (int) (dp * (metrics.densityDpi / 160f) + 0.5);
        return pix;
    }

    /**
     * Returns the themed wrapper rather than the host activity; for a re-created fragment it is
     * null until onCreateDialog fills it in.
     */
    @Override
    public Context getContext()
    {
        return context;
    }

    public Dialog show()
    {
        return show(false);
    }

    public Dialog show_fullscreen()
    {
        return show(true);
    }

    /**
     * Returns null without showing anything when the activity is finishing.
     */
    public Dialog show(boolean fullscreen)
    {
        if (activity.isFinishing())
            return null;

        this.fullscreen = fullscreen;

        if (!fullscreen && (title_button_left_img==0)) // keep the global left title button out of non-fullscreen dialogs
            title_button_left_img = -1;

        // Any fragment already registered under the same tag is removed in the same transaction
        // that adds this one.
        FragmentManager fragment_manager = activity.getFragmentManager();
        FragmentTransaction fragment_transaction = fragment_manager.beginTransaction();
        Fragment prev = fragment_manager.findFragmentByTag(tag);
        if (prev != null)
            fragment_transaction.remove(prev);
        fragment_transaction.add(this, tag);
        // Allowing state loss lets show run after onSaveInstanceState. The transaction is executed
        // later on the main thread, so the dialog returned below may still be null.
        fragment_transaction.commitAllowingStateLoss();

        return getDialog();
    }

    @Override
    public void dismiss() // can be called after the state has been saved
    {
        super.dismissAllowingStateLoss();
    }

    /**
     * False before the dialog has been created and after it is gone.
     */
    public boolean isShowing()
    {
        return (getDialog()!=null && getDialog().isShowing());
    }

    public ListView newListView()
    {
        ListView lv = new ListView(context);
        lv.setDivider(new ColorDrawable(dividerColor));
        lv.setDividerHeight(dividerHeight);
        return lv;
    }

    public TextView newTextView()
    {
        return new TextView(context);
    }

    public EditText newEditText()
    {
        EditText et = new EditText(context);
        return et;
    }

    /**
     * Square-cornered box with a 1 dp dark grey border, filled with the given colour, with 16 sp
     * text.
     */
    public TextView newBoxTextView(int color)
    {
        TextView tv = new TextView(context);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(0);
        background.setColor(color);
        background.setStroke(pix(1),  0xFF333333);
        tv.setBackground(background);
        tv.setTextSize(16);
        return tv;
    }

    /**
     * The ClipDrawable shows the left part of the red rounded fill in proportion to the progress
     * level, over a transparent rounded frame with a 1 pixel black border.
     */
    public ProgressBar newProgressBar()
    {
        ProgressBar PB = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        int color = 0xFFAA0000;

        GradientDrawable progress_drawable = new GradientDrawable();
        progress_drawable.setColor(color);
        progress_drawable.setCornerRadius(pix(8));
        PB.setProgressDrawable(new ClipDrawable(progress_drawable, Gravity.LEFT, ClipDrawable.HORIZONTAL));

        GradientDrawable background_drawable = new GradientDrawable();
        background_drawable.setColor(Color.TRANSPARENT);
        background_drawable.setCornerRadius(pix(8));
        background_drawable.setStroke(1, Color.BLACK);
        PB.setBackground(background_drawable);

        return PB;
    }

    /**
     * The check drawable is replaced only in Holo styles; the text size comes from
     * checkBoxTextSize.
     */
    public CheckBox newCheckBox()
    {
        CheckBox checkBox = new CheckBox(context);
        setButtonDrawable(checkBox);
        checkBox.setTextSize(checkBoxTextSize);
        return checkBox;
    }

    public SeekBar newSeekBar()
    {
        SeekBar seekBar = new SeekBar(context);
        return seekBar;
    }

    /**
     * Searches only inside the content wrapper and applies the Holo check drawable to a match;
     * returns null when there is no content view or no match.
     */
    public CheckBox findCheckBox(int resid)
    {
        if (contentView == null)
            return null;
        CheckBox cb = (CheckBox) contentView.findViewById(resid);
        if (cb != null)
            setButtonDrawable(cb);
        return cb;
    }

    public RadioButton newRadioButton()
    {
        RadioButton radioButton = new RadioButton(context);
        radioButton.setTextSize(radioButtonTextSize);
        // Padding is 2 dp above and 7 dp below, which spaces out stacked radio buttons.
        radioButton.setPadding(pix(0), pix(2), pix(0), pix(7));
        setButtonDrawable(radioButton);
        return radioButton;
    }

    public RadioButton findRadioButton(int resid)
    {
        if (contentView == null)
            return null;
        RadioButton rb = (RadioButton)contentView.findViewById(resid);
        if (rb != null)
            setButtonDrawable(rb);
        return rb;
    }

    public Button newButton(String text)
    {
        return newButton(text, false);
    }

    /**
     * With title_but set, this makes a borderless grey text button at 1.4 times the button text
     * size. Other buttons use the instance text size and, in Holo styles, the stroked background.
     */
    public Button newButton(String text, final boolean title_but)
    {
        Button button = new Button(context);

        button.setSingleLine(true);
        button.setText(text);

        if (title_but)
        {
            button.setPadding(0, 0, 0, 0);
            button.setBackground(null);
            button.setTextSize((float) buttonTextSize * 1.4f);
            button.setTextColor(0xFFA0A0A0);
        }
        else
        {
            button.setTextSize(buttonTextSize);
            if (holo())
                button.setBackground(button_up);
        }

        if (true)
        {
            // Swaps backgrounds to give press feedback. The listener returns false, so the button
            // still gets its normal click handling.
            button.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    // The touch is reported to the activity as user interaction before anything
                    // else happens.
                    activity.onUserInteraction();
                    Button but = (Button)v;

                    // Every button, title buttons included, gets the filled pressed drawable on
                    // touch down.
                    if (event.getAction()==MotionEvent.ACTION_DOWN)
                    {
                        but.setBackground(button_down);
                    }
                    // On release, a title button goes back to no background with darker text. A
                    // normal button gets the stroked drawable back only when auto dismiss is off,
                    // because otherwise the click closes the dialog.
                    if (event.getAction()==MotionEvent.ACTION_UP)
                    {
                        if (title_but)
                        {
                            but.setTextColor(0xFF606060);
                            but.setBackground(null);
                        }
                        else if (!auto_dismiss)
                        {
                            but.setBackground(button_up);
                        }
                    }

                    return false;
                }
            });
        }
        return button;
    }

    public void setAnimationStyle(int anim_style)
    {
        this.anim_style = anim_style;
    }

    public void setOnShowListener(android.content.DialogInterface.OnShowListener onShowListener)
    {
        this.onShowListener = onShowListener;
    }

    /**
     * Stores the label for button index 1; the Button itself is only created by add_buttons when
     * the view is built.
     */
    public void setNegativeButton(String label, android.content.DialogInterface.OnClickListener listener)
    {
        button1_text = label;
        onClickListener1 = listener;
        button_count ++;
    }

    public void setPositiveButton(String label, android.content.DialogInterface.OnClickListener listener)
    {
        button2_text = label;
        onClickListener2 = listener;
        button_count ++;
    }

    public void setNeutralButton(String label, android.content.DialogInterface.OnClickListener listener)
    {
        button0_text = label;
        onClickListener0 = listener;
        button_count ++;
    }

    public void setOnTitleClickListener(View.OnClickListener listener)
    {
        onTitleClickListener = listener;
    }

    /**
     * Null until the dialog view has been built, or when no negative button was set.
     */
    public Button getNegativeButton()
    {
        return button1;
    }

    public Button getPositiveButton()
    {
        return button2;
    }

    public Button getNeutralButton()
    {
        return button0;
    }

    /**
     * The listener is called with a null dialog and which set to 1.
     */
    public void setTitleButton(int drawable, DialogInterface.OnClickListener listener)
    {
        title_button_right_img = drawable;
        onClickListenerRight = listener;
    }

    public void setTitleViewRight(View v)
    {
        title_view_right = v;
    }

    public View getTitleViewRight()
    {
        return title_view_right;
    }

    public ImageButton getTitleButtonRight()
    {
        return title_button_right;
    }

    /**
     * A positive drawable id shows the button; the listener is called with a null dialog and which
     * set to 1.
     */
    public void setTitleButtonLeft(int drawable, DialogInterface.OnClickListener listener)
    {
        title_button_left_img = drawable;
        onClickListenerLeft = listener;
    }

    /**
     * Padding in raw pixels, applied on all four sides of the left title button.
     */
    public void setTitleButtonPadding(int padding)
    {
        title_button_padding = padding;
    }

    public void setOnCancelListener(android.content.DialogInterface.OnCancelListener onCancelListener)
    {
        this.onCancelListener = onCancelListener;
    }

    public void setOnDismissListener(android.content.DialogInterface.OnDismissListener onDismissListener)
    {
        this.onDismissListener = onDismissListener;
    }

    /**
     * Lays out the set buttons in one row in the order negative, neutral, positive. Each has
     * weight 1 so they share the width equally, and the row is appended to the dialog layout with
     * a 10 pixel top margin.
     */
    private void add_buttons(LinearLayout linear_layout)
    {
        if ( button_count==0 )
            return;

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams param = null;

        if ( button1_text!=null )
        {
            button1 = newButton(button1_text);
            button1.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The listener runs before auto dismiss, so it is called while the dialog is
                    // still open.
                    if (onClickListener1 != null)
                        onClickListener1.onClick(getDialog(), 1);
                    if (auto_dismiss)
                        dismiss();
                }
            });

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            // Each button is shifted one pixel to the left.
            param.leftMargin=-1;
            buttonLayout.addView(button1, param);
        }
        if ( button0_text!=null )
        {
            button0 = newButton(button0_text);
            button0.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (onClickListener0 != null)
                        onClickListener0.onClick(getDialog(), 0);
                    if (auto_dismiss)
                        dismiss();
                }
            });

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            param.leftMargin=-1;
            buttonLayout.addView(button0, param);
        }
        if ( button2_text!=null )
        {
            button2 = newButton(button2_text);
            button2.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (onClickListener2 != null)
                        onClickListener2.onClick(getDialog(), 2);
                    if (auto_dismiss)
                        dismiss();
                }
            });

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            param.leftMargin = -1;
            buttonLayout.addView(button2, param);
        }

        // The row takes the full width with its own content height.
        param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.topMargin=10;
        param.bottomMargin=0;
        linear_layout.addView(buttonLayout, param);
    }

    /**
     * Indices 0, 1 and 2 select the neutral, negative and positive buttons; any other index, or a
     * button not yet created, is ignored.
     */
    public void setButtonText(int index, String text)
    {
        Button button = null;
        switch(index)
        {
        case 0: button = button0; break;
        case 1: button = button1; break;
        case 2: button = button2; break;
        }

        if (button!=null)
            button.setText(text);
    }

    /**
     * Applies only to Holo styles and looks up the platform drawable by name at run time;
     * getIdentifier returns 0 if the name isn't found.
     */
    public void setButtonDrawable(final CheckBox cb)
    {
        if (!holo()) return;
        String resourceName = "btn_check";
        final int id = context.getResources().getIdentifier(resourceName, "drawable", "android");
        cb.setButtonDrawable(id);
    }

    public void setButtonDrawable(final RadioButton rb)
    {
        if (!holo()) return;
        String resourceName = "btn_radio";
        final int id = context.getResources().getIdentifier(resourceName, "drawable", "android");
        rb.setButtonDrawable(id);
    }

    //---------------- accessors -----------------------------------------------

    public void setTag(String tag) { this.tag = tag;}

    public void setAutoDismiss(boolean auto_dismiss) {this.auto_dismiss = auto_dismiss;}
    public void setAutoScroll(boolean auto_scroll) {this.auto_scroll = auto_scroll;}

    /**
     * Marks the colour as chosen so that onCreate won't replace it with the theme default.
     */
    public void setBackgroundColor(int backgroundColor) {this.backgroundColor = backgroundColor; this.backgroundColorSet = true;}
    public void setTitle(String new_title) {title = new_title;}

    /**
     * Left margin in raw pixels, applied in createView to the content or to its ScrollView.
     */
    public void setLeftMargin(int leftMargin) { this.viewLeftMargin = leftMargin;}
    public void setTitleTextSize(int size) { this.titleTextSize = size; }
    public void setMessageTextSize(int size) {this.messageTextSize = size; }
    public void setButtonTextSize(int size) { this.buttonTextSize = size; }

    /**
     * Values are in dp. Nothing happens before a content view exists, so call this after setView
     * or addView.
     */
    public void setViewPadding(int left, int top, int right, int bottom)
    {
        if (contentView!=null)
            contentView.setPadding(pix(left), pix(top), pix(right), pix(bottom));
    }

    public void setViewPadding(int all)
    {
        setViewPadding(all, all, all, all);
    }

    //---------------- view methods -----------------------------------------------

    public View setView(View view)
    {
        // Each call builds a new wrapper, discarding views added earlier. The value returned is
        // the view passed in, not the wrapper.
        LinearLayout content_layout = new LinearLayout(context);
        content_layout.setOrientation(LinearLayout.VERTICAL);
        content_layout.addView(view);
        this.contentView = content_layout;

        return view;
    }

    public View setView(int view_id)
    {
        // The view is inflated without a parent, so layout parameters on the resource's root
        // element are not applied.
        return setView(inflater.inflate(view_id, null));
    }

    /**
     * The first call creates the wrapper through setView; later calls append below the views
     * already there.
     */
    public View addView(View view)
    {
        if (contentView == null)
            setView(view);
        else
            ((LinearLayout)contentView).addView(view);
        return view;
    }

    public View addView(int view_id)
    {
        return addView(inflater.inflate(view_id, null));
    }

    /**
     * The separator must be added before its height is set, because its layout params only exist
     * once it has a parent.
     */
    public void addSeparator(int color)
    {
        View separator = new View(context);
        separator.setBackgroundColor(color);
        addView(separator);
        separator.getLayoutParams().height = (int)pix(0.5f);
    }


    //--------------------- lifecycle ------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A fragment re-created through the no-argument constructor has no context, so it is
        // dismissed here instead of being rebuilt.
        if (context == null)
        {
            dismiss();
            return;
        }

        // Calls the two-argument DialogFragment.setStyle, not the static setStyle of this class.
        // It removes the window title and sets the fragment's theme from the instance style.
        setStyle(DialogFragment.STYLE_NO_TITLE, dialog_styles[style]); // called after context != null

        if (style == STYLE_HOLO_DARK || style == STYLE_MATERIAL_DARK)
        {
            if (!backgroundColorSet)
                backgroundColor = BACKGROUND_COLOR_DARK;
            titleTextColor = TITLE_TEXT_COLOR_DARK;
        }
        else
        {
            if (!backgroundColorSet)
                backgroundColor = BACKGROUND_COLOR_LIGHT;
            titleTextColor = TITLE_TEXT_COLOR_LIGHT;
        }

        // The stroke is mid grey for Holo Light and darker grey for the other styles, drawn 2
        // pixels wide.
        button_up = new ShapeDrawable(new RectShape());

        if (style == STYLE_HOLO_LIGHT)
            button_up.getPaint().setColor(0xFF707070);
        else
            button_up.getPaint().setColor(0xFF555555);

        button_up.getPaint().setStyle(Paint.Style.STROKE);
        button_up.getPaint().setStrokeWidth(2);

        button_down = new ShapeDrawable(new RectShape());
        button_down.getPaint().setColor(TITLE_TEXT_COLOR_LIGHT);
        button_down.getPaint().setStyle(Paint.Style.FILL);

        // Only this class's field changes here; the tag the fragment was added under in show stays
        // the same.
        tag = String.format("Diag-%d", System.currentTimeMillis()); // tag based on the creation time
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        getDialog();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Hides the soft keyboard for the window that holds v.
     */
    public void closeKeyboard(View v)
    {
        InputMethodManager mgr = (InputMethodManager) context.getSystemService( Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Only valid while the dialog exists, since getDialog returns null otherwise.
     */
    public void closeKeyboard()
    {
        View focus = getDialog().getCurrentFocus();
        if (focus!=null)
            closeKeyboard(focus);
    }

    /**
     * Hides the keyboard first, then calls the caller's dismiss listener, and then lets
     * DialogFragment finish the dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        Dialog my_dialog = getDialog();
        if (my_dialog!=null)
        {
            View focus = my_dialog.getCurrentFocus();
            if (focus!=null)
                closeKeyboard(focus);
        }

        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
        super.onDismiss(dialog);
    }

    /**
     * DialogFragment handles the cancel first, then the caller's listener is called.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        if (onCancelListener != null)
            onCancelListener.onCancel(dialog);
    }

    public void setMessage(CharSequence message)
    {
        this.message = message;
    }

    /**
     * listener must be non-null, because every item click calls it with the clicked position as
     * which. Setting listView also stops createView from putting a ScrollView around the content.
     */
    public ListView addListView(final BaseAdapter adapter, final DialogInterface.OnClickListener listener)
    {
        listView = newListView();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                listener.onClick(getDialog(), position);
            }
        });

        addView(listView);
        return listView;
    }

    public TextView getTitleView()
    {
        return title_tv;
    }

    /**
     * Rows are 20 sp text with 6 dp padding, doubled on the left. Adapter rows reuse convertView,
     * so each style branch sets the text colour explicitly.
     */
    public ListView setItems(final CharSequence[] items, final DialogInterface.OnClickListener listener)
    {
        ArrayAdapter<CharSequence> array_adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_list_item_1, items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                TextView tv = (TextView)super.getView(position, convertView, parent);
                tv.setTextSize(20);
                int p = pix(6);

                tv.setPadding(p*2, p, p, p);

                // The traditional style gets black rows with light text, light styles get dark
                // grey text, and dark styles get light grey text.
                if (style == STYLE_TRADITIONAL)
                {
                    tv.setBackgroundColor(Color.BLACK);
                    tv.setTextColor(0xFFDDDDDD);
                }
                else if (style == STYLE_HOLO_LIGHT)
                    tv.setTextColor(0xFF333333);
                else if (style == STYLE_MATERIAL_LIGHT)
                    tv.setTextColor(0xFF555555);
                else
                    tv.setTextColor(0xFFCCCCCC);

                return tv;
            }
        };

        return addListView(array_adapter, listener);
    }

    /**
     * Attached to the title text. It reports user interaction and passes the touch to
     * onTitleTouch; if that returns true, the touch is consumed and the title click listener
     * doesn't fire.
     */
    private View.OnTouchListener touch_listener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent e)
        {
            activity.onUserInteraction();
            return onTitleTouch(v, e);
        }
    };

    /**
     * Builds the whole dialog view from the stored settings. It is called from onCreateDialog for
     * normal dialogs and from onCreateView for fullscreen ones.
     */
    private View createView()
    {
        LinearLayout.LayoutParams param;

        LinearLayout titleLayout = new LinearLayout(context);
        int pix = pix(1);

        // 0 means not set, so the global image is used; show sets -1 for non-fullscreen dialogs to
        // skip this.
        if (title_button_left_img == 0)
            title_button_left_img = global_title_button_left_img;

        if (title_button_left_img > 0)
        {
            ImageButton title_button = new ImageButton(context);

            title_button.setContentDescription("sTracks Logo");
            title_button.setImageResource(title_button_left_img);
            title_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            title_button.setBackgroundColor(Color.TRANSPARENT);
            title_button.setPadding(title_button_padding, title_button_padding, title_button_padding, title_button_padding);

            title_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (onClickListenerLeft != null)
                        onClickListenerLeft.onClick(null, 1);
                }
            });

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            param.leftMargin = param.topMargin = 2 * pix;
            // The button is a 48 dp square with 2 dp left and top margins; the explicit size
            // overrides the wrap and match values above.
            param.height = param.width = 48 * pix;
            titleLayout.addView(title_button, param);
            title_button_left = title_button;
        }

        if (title != null)
        {
            title_tv = new TextView(context);
            title_tv.setTextColor(titleTextColor);
            title_tv.setTextSize(titleTextSize);
            // With a left image, the text sits closer to it and gets 3 dp of bottom padding.
            if (title_button_left==null)
                title_tv.setPadding(8*pix, 0, 4*pix, 0);
            else
                title_tv.setPadding(6*pix, 0, 4*pix, 3*pix);
            title_tv.setGravity(Gravity.CENTER_VERTICAL);
            title_tv.setText(title);

            title_tv.setOnTouchListener(touch_listener);

            if (onTitleClickListener!=null)
            {
                title_tv.setOnClickListener(onTitleClickListener);
            }

            // Weight 1 lets the title text take all the width left over by the title buttons.
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            titleLayout.addView(title_tv, param);
        }

        if (title_button_right_img != 0)
        {
            ImageButton title_button = new ImageButton(context);
            title_button.setContentDescription("Title Button Image");
            title_button.setImageResource(title_button_right_img);
            title_button.setScaleType(ImageView.ScaleType.FIT_CENTER);
            title_button.setBackgroundColor(Color.TRANSPARENT);
            title_button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (onClickListenerRight != null)
                        onClickListenerRight.onClick(null, 1);
                }
            });
            title_button_right = title_button;

            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            param.topMargin = pix;
            // The negative right margin of 8 dp pulls the button toward the right edge.
            param.rightMargin = -8*pix;
            titleLayout.addView(title_button, param);
        }

        if (title_view_right != null)
        {
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.topMargin = 2*pix;
            titleLayout.addView(title_view_right, param);
        }

        LinearLayout dialog_layout = new LinearLayout(context);
        dialog_layout.setOrientation(LinearLayout.VERTICAL);
        dialog_layout.setBackgroundColor(backgroundColor);

        // The title row is added only when there is a title, so title buttons and the right title
        // view don't appear without one.
        if (title_tv!=null)
        {
            dialog_layout.addView(titleLayout);
            titleLayout.setMinimumHeight(52 * pix);
        }

        // The separator is always added, 1 dp high, grey in dark styles and in the title colour
        // otherwise.
        View separator = new View(context);

        if (dark_mode())
            separator.setBackgroundColor(0xFF777777);
        else
            separator.setBackgroundColor(titleTextColor);

        dialog_layout.addView(separator);

        separator.getLayoutParams().height = (int)pix(1f);

        if (message != null)
        {
            TextView tv_message = new TextView(context);
            if (dark_mode())
                tv_message.setTextColor(Color.WHITE);
            else
                tv_message.setTextColor(Color.BLACK);
            int padx = 8 * pix;
            tv_message.setTextSize(messageTextSize);

            if ( contentView != null || button_count > 0 )
                tv_message.setPadding(padx, 5*pix, padx, 4*pix);  // a space below is added already
            else
                tv_message.setPadding(padx, 5*pix, padx, 10*pix); // add more space below

            tv_message.setText(message);
            param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            param.bottomMargin = 0;
            dialog_layout.addView(tv_message, param);
        }

        if (contentView != null)
        {
            if (auto_scroll && button_count>0 && listView==null) // the listView does its own scrolling
            {
                ScrollView scrollview = new ScrollView(context);
                scrollview.addView(contentView);
                dialog_layout.addView(scrollview);
                LinearLayout.LayoutParams sclayoutParams = (LinearLayout.LayoutParams) scrollview.getLayoutParams();
                // Weight 1 lets the content fill the height left between the message and the
                // buttons.
                sclayoutParams.weight = 1;
                if (viewLeftMargin != 0)
                    sclayoutParams.leftMargin  =  viewLeftMargin;
            }
            else
            {
                dialog_layout.addView(contentView);
                LinearLayout.LayoutParams clayoutParams = (LinearLayout.LayoutParams) contentView.getLayoutParams();
                clayoutParams.weight = 1;
                if (viewLeftMargin != 0)
                    clayoutParams.leftMargin  =  viewLeftMargin;
            }
        }

        add_buttons(dialog_layout); // must be called after all other views have been added

        if (fullscreen && Build.VERSION.SDK_INT >= 35)
        { // keep the content clear of the status and navigation bars
            Resources resources = getResources();
            int top = 0;
            int bottom = 0;

            // Each height is looked up by name as a platform dimension; a missing resource leaves
            // that side without padding.
            int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0)
                top = resources.getDimensionPixelSize(resourceId);

            resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0)
                bottom = resources.getDimensionPixelSize(resourceId);

            dialog_layout.setPadding(0, top, 0, bottom);
        }

        return dialog_layout;
    }

    /**
     * Fullscreen dialogs get their content here. For the others, the AlertDialog already holds
     * createView's result, and the super call supplies no view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A re-created fragment has no activity from a constructor, so it is taken from the host.
        if (activity == null)
            activity = getActivity();
        // Keeps the soft keyboard hidden in the host activity while the dialog opens.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        if (fullscreen)
        {
            return createView();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Adds a marker entry before DialogFragment saves its own state.
        outState.putInt("SavedInstance", 1);
        super.onSaveInstanceState(outState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedState)
    {
        if (context == null)
            context = getActivity(); // no context when re-created through the default constructor

        if (fullscreen)
        {
            // Fullscreen dialogs use DialogFragment's plain dialog with the theme set in onCreate;
            // their content comes from onCreateView.
            Dialog dialog = super.onCreateDialog(savedState);

            if (onShowListener != null)
                dialog.setOnShowListener(onShowListener);

            return dialog;
        }

        // Normal dialogs wrap createView in an AlertDialog with no dimming, full width, content
        // height, and a transparent window background so that only the layout's own colour shows.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(createView());
        AlertDialog alert_dialog = builder.create();

        // A null show listener is accepted and simply leaves none set.
        alert_dialog.setOnShowListener(onShowListener);

        alert_dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        Window window = alert_dialog.getWindow();
        // Width and height are set on the window's attributes object.
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setGravity(Gravity.CENTER);

        return alert_dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle arg0)
    {
        super.onActivityCreated(arg0);

        Window window = getDialog().getWindow();

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The instance animation takes priority; the app-wide default animation applies only to
        // fullscreen dialogs.
        if (anim_style != 0)
            window.getAttributes().windowAnimations = anim_style;
        else
        if (fullscreen && def_anim_style != 0)
            window.getAttributes().windowAnimations = def_anim_style;
    }

    /**
     * Only valid once the dialog exists.
     */
    public Window getWindow()
    {
        return getDialog().getWindow();
    }

    public void onTitleClick(View v)
    {
    }

    public boolean onTitleTouch(View v, MotionEvent event)
    { // override this method to handle touches on the title text
        return false;
    }

    /**
     * Same dp conversion as pix, so 60 dp at 480 dpi gives 180 pixels.
     */
    private int DipToPixels(float dp)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int pixels = (int) (dp * (metrics.densityDpi / 160f) + 0.5);
        return pixels;
    }

    /**
     * Formats a slider position that already includes the minimum: zeroVal when progress is at or
     * below minVal, otherwise progress times factor with the unit. For example, progress 5 with
     * factor 30 is 150, which unit mm:ss shows as 2:30 and unit s shows as 150 s.
     */
    private String format_value(int progress, int minVal, int factor, String unit, String zeroVal)
    {
        String val_str;
        if (progress<=minVal && zeroVal!=null)
            val_str = zeroVal;
        else
        {
            int val = progress * factor;
            if (unit==null)
                val_str = ""+val;
            else
            if (unit.equals("mm:ss"))
            {
                int min = val / 60;
                int sec = val % 60;
                val_str = String.format("%d:%02d", min, sec);
            }
            else
                val_str = String.format("%d %s", val, unit);
        }
        return val_str;
    }


    /**
     * Variant with factor 1, so the label values equal the slider positions.
     */
    public SeekBar addSeekBar(
        final LinearLayout layout,
        String label, int value,
        final int min, int max,
        String unit,
        final String zeroVal, String descr)
    {
        return addSeekBar( layout, label, value, min, max, 1, unit, zeroVal, descr);
    }

    /**
     * Adds a label row with the current value, a slider and an optional description to
     * question_layout. Bounds and value are divided by factor using integer division. For example,
     * minY 60, maxY 600, factor 30 and value 300 give min 2, max 20, slider max 18 and progress 8,
     * and the label shows 300 when there is no unit.
     */
    public SeekBar addSeekBar(
        final LinearLayout question_layout,
        String question, int value,
        int minY, int maxY, final int factor,
        final String unit,
        final String zeroVal, String descr)
    {
        final int min = minY/factor;
        int max = maxY/factor;
        value = value/factor;

        // ------------- label layout ---------------
        LinearLayout LL3 = new LinearLayout(context);
        LL3.setOrientation(LinearLayout.HORIZONTAL);
        // The label row is added first so that its layout params exist for the margins set below.
        question_layout.addView(LL3);

        final TextView TV = newTextView();
        TV.setTextSize(19);
        TV.setText(question);
        LL3.addView(TV);
        ((LinearLayout.LayoutParams) TV.getLayoutParams()).width = LinearLayout.LayoutParams.MATCH_PARENT;
        ((LinearLayout.LayoutParams) TV.getLayoutParams()).weight = 1.0f;

        // Fixed 60 dp wide bold value text beside the label, which takes the remaining width.
        final TextView value_text = newTextView();
        value_text.setGravity(Gravity.LEFT);
        value_text.setTypeface(null, Typeface.BOLD);
        value_text.setTextSize(18);
        value_text.setSingleLine();

        String val_str = format_value(value, min, factor, unit, zeroVal);
        value_text.setText(val_str);
        LL3.addView(value_text);
        ((LinearLayout.LayoutParams) value_text.getLayoutParams()).width = DipToPixels(60);

        // --------------- top margin -----------------
        LinearLayout.LayoutParams LLparam = (LinearLayout.LayoutParams) LL3.getLayoutParams();
        LLparam.topMargin = DipToPixels(10);
        LLparam.rightMargin = DipToPixels(5);

        // --------------- seekbar --------------------
        final SeekBar seekbar = newSeekBar();
        // The slider stores offsets from min, so both max and the initial value are shifted by
        // min.
        seekbar.setMax(max - min);
        seekbar.setProgress(value - min);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar,
                int progress, boolean fromUser)
            {
                // Adds min back to the offset before formatting, so progress 0 stands for the
                // minimum and shows zeroVal when one is given.
                String val_str = format_value(min+progress, min, factor, unit, zeroVal);
                value_text.setText(val_str);
            }

            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });
        question_layout.addView(seekbar);
        ((LinearLayout.LayoutParams) seekbar.getLayoutParams()).topMargin = DipToPixels(5);

        // ----------------- bottom line ---------------
        if (descr!=null)
        {
            // The description is indented 25 dp and pulled 5 dp up toward the slider.
            TextView tv = newTextView();
            tv.setTextSize(15);
            tv.setText(descr);
            question_layout.addView(tv);

            ((LinearLayout.LayoutParams) tv.getLayoutParams()).leftMargin = DipToPixels(25);
            ((LinearLayout.LayoutParams) tv.getLayoutParams()).topMargin = DipToPixels(-5);
            ((LinearLayout.LayoutParams) tv.getLayoutParams()).bottomMargin = DipToPixels(2);
        }

        return seekbar;
    }
}
