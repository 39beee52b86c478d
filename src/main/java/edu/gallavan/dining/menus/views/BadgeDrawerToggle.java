package edu.gallavan.dining.menus.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.drawerlayout.widget.DrawerLayout;

/**
 * A drawer toggle whose button also shows a small badge, such as an unread count, in its top
 * right corner.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private final BadgeDrawerArrowDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        badgeDrawable = new BadgeDrawerArrowDrawable(activity);
        // The drawable made by super is themed for the action bar, so its colour is the one to
        // keep.
        badgeDrawable.setColor(getDrawerArrowDrawable().getColor());
        setDrawerArrowDrawable(badgeDrawable);
    }

    /**
     * Null hides the badge.
     */
    public void setBadgeText(String text) {
        badgeDrawable.setText(text);
    }

    private static class BadgeDrawerArrowDrawable extends DrawerArrowDrawable {

        private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String text;

        BadgeDrawerArrowDrawable(Context context) {
            super(context);
            circlePaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setText(String text) {
            this.text = text;
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (text == null) return;

            // The circle fits a quarter of the button's width in the top right corner, and the
            // text is centred on it vertically through its ascent and descent.
            Rect bounds = getBounds();
            float radius = bounds.width() / 4f;
            float x = bounds.right - radius;
            float y = bounds.top + radius;
            canvas.drawCircle(x, y, radius, circlePaint);
            textPaint.setTextSize(radius * 1.5f);
            canvas.drawText(text, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
        }
    }
}
