/*
 * Deprecated vertical column with one button per string in R.array.contacts_added_time. Each
 * button is tagged with the matching entry of mTimeDivisionInt, and its click listener does
 * nothing.
 */
package com.selnoren.scanner.cardcase;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.selnoren.scanner.R;

/**
 * 按添加时间分类的layout.
 *
 */
@Deprecated
public class ClassifyTimeLinearLayout extends LinearLayout {

    String[] mTimeDivision;

    /**
     * Millisecond spans: 0, 86,400,000 (one day), 604,800,000 (seven days), 2,592,000,000 (30
     * days) and 31,536,000,000 (365 days). The L on the last two makes the final multiply long,
     * because those totals exceed Integer.MAX_VALUE.
     */
    long[] mTimeDivisionInt = {0, 1000 * 60 * 60 * 24, 1000 * 60 * 60 * 24 * 7,
            1000 * 60 * 60 * 24 * 30L, 1000 * 60 * 60 * 24 * 365L};

    private Context mContext;

    public ClassifyTimeLinearLayout(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ClassifyTimeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    private void init() {
        mTimeDivision = mContext.getResources().getStringArray(
                R.array.contacts_added_time);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Index i picks both the label and the tag, so the string array must have at most five
        // entries or mTimeDivisionInt[i] throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < mTimeDivision.length; ++i) {
            Button btn = new Button(mContext);
            btn.setText(mTimeDivision[i]);
            btn.setTag(mTimeDivisionInt[i]);
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Weight 1 with wrap-content height shares the column's spare height equally among the
            // buttons.
            btnParams.weight = 1;
            btn.setLayoutParams(btnParams);
            btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
            addView(btn);
        }
    }
}
