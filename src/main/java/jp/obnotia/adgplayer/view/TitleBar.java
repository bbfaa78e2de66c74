/*
 * Lays out a dark horizontal bar: a close button, a title and subtitle stacked in a column that
 * takes the remaining width, and a row of option buttons. Every button it creates sends its clicks
 * to onClick, which forwards them to one listener until destroy clears it.
 */
package jp.obnotia.adgplayer.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.obnotia.adgplayer.util.Options;

/**
 * 閉じるボタン、タイトルとサブタイトル、オプションボタンを並べるバー.
 */
public class TitleBar extends LinearLayout implements View.OnClickListener {

    private final Button closeButton;
    private final TextView titleView;
    private final TextView subTitleView;
    private final LinearLayout optionLayout;
    private TitleBarListener listener;

    public TitleBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(Color.rgb(33, 33, 33));

        closeButton = createButton("Close");
        addView(closeButton);

        LinearLayout titleLayout = new LinearLayout(context);
        titleLayout.setOrientation(VERTICAL);
        titleView = createTextView(16);
        subTitleView = createTextView(12);
        titleLayout.addView(titleView);
        titleLayout.addView(subTitleView);
        // Width 0 with weight 1 lets the title column fill the space between the close button and
        // the options.
        addView(titleLayout, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        optionLayout = new LinearLayout(context);
        addView(optionLayout);
    }

    private Button createButton(String text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    private TextView createTextView(float size) {
        TextView textView = new TextView(getContext());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(size);
        textView.setSingleLine(true);
        // A single line with an end ellipsis keeps long titles and URLs from making the bar
        // taller.
        textView.setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }

    public void setOptionList(Options[] options) {
        // Replaces any earlier options, so calling it twice does not duplicate buttons.
        optionLayout.removeAllViews();
        for (Options option : options) {
            Button button = createButton(option.getLabel());
            // The tag is how onClick maps a button back to its option, and it also lets a view be
            // found by its option.
            button.setTag(option);
            optionLayout.addView(button);
        }
    }

    public void setTitleViewListener(TitleBarListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
    }

    public void destroy() {
        // Later clicks then reach no listener and are ignored.
        listener = null;
        removeAllViews();
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        // Buttons come only from createButton, so any click other than the close button comes from
        // an option button whose tag holds an Options value.
        if (v == closeButton) {
            listener.onCloseClick();
        } else {
            listener.onOptionClick((Options) v.getTag());
        }
    }

    public interface TitleBarListener {

        void onCloseClick();

        void onOptionClick(Options option);
    }
}
