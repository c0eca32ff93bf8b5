/*
 * Draws a row of equal-width filled bars, one per probability, each as tall as its share of a
 * fixed 50 dp band. setProbabilityJsons stores the bracketed value strings and resets the cached
 * width. onDraw rebuilds the rectangles only when the canvas width differs from that cache, and
 * otherwise redraws the rectangles it already has.
 */
package com.rh.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.rh.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class ProbabilityView extends View {

    private List<String> probabilityJsons;
    private List<Rect> rectList = new ArrayList<>();
    private Paint paint;
    /**
     * Starts at 0, and is set back to 0 with new values, so the next draw with a nonzero width
     * builds the bars.
     */
    private Integer lastWidth = 0;

    private ViewGroup viewGroup;
    private Context context;

    public ProbabilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProbabilityView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only this constructor keeps the context and parent group; the two XML constructors leave
     * both fields null.
     */
    public ProbabilityView(Context context, ViewGroup viewGroup) {
        super(context);
        this.viewGroup = viewGroup;
        this.context = context;
    }

    public void setProbabilityJsons(List<String> probabilityJsons) {
        this.probabilityJsons = probabilityJsons;
        lastWidth = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // rebuild the bars only when the width or the values changed
        if (canvas.getWidth() != lastWidth) {
            // With no values nothing is rebuilt and the width stays uncached, so the next draw
            // checks again. Any rectangles built earlier are still drawn.
            if (probabilityJsons != null) {
                lastWidth = canvas.getWidth();
                rectList.clear();
                paint = new Paint();
                paint.setColor(getContext().getResources().getColor(R.color.teal_200));
                paint.setStyle(Paint.Style.FILL);

                // each entry is a bracketed, comma separated list of probabilities
                List<Double> probabilityList = probabilityJsons.stream()
                        .flatMap(probabilityJson -> (new ArrayList<String>(Arrays.asList(probabilityJson.substring(1, probabilityJson.length() - 1).split(",")))).stream().map(Double::valueOf)).collect(Collectors.toList());
                int probabilitySize = probabilityList.size();
                // For example, 300 px across 3 values gives 100 px per bar. Rounding each edge
                // from i times width keeps neighbouring bars touching. With zero values the
                // division yields infinity, but the loop never runs.
                Double width = lastWidth / Double.valueOf(probabilitySize);
                for (int i = 0; i < probabilitySize; i++) {
                    Rect rect = new Rect();
                    rect.left = (int) Math.round(width * i);
                    // Top is measured down from the band's top edge. At density 2 the band is 100
                    // px, so a value of 0.25 gives top 75 and a bar 25 px tall.
                    rect.top = (int) (dpToPx(50) * (1 - probabilityList.get(i)));
                    rect.right = (int) Math.round(width * (i + 1));
                    rect.bottom = dpToPx(50);
                    rectList.add(rect);
                }
            }
        }
        for (Rect rect : rectList) {
            canvas.drawRect(rect, paint);
        }
    }

    /**
     * Uses the system display density rather than this view's context, and truncates the product,
     * so 50 dp at density 1.5 gives 75 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
