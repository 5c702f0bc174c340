/*
 * Renders custom list tags handed over by Html.fromHtml as indented bullet and numbered
 * paragraphs. Each opening list tag pushes a ListTag onto a stack, so the stack size is the
 * current nesting depth. An opening item leaves a zero-length marker span at the end of the text.
 * The matching closing item swaps that marker for a margin span plus a bullet or number span
 * covering the item's text.
 */
package com.lorrilio.smartbook.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.LeadingMarginSpan;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class ImprovedHtmlTagHandler implements Html.TagHandler {
    /**
     * 90/9 is 10 px. The item indent is 90 px, and the marker offsets below are multiples of this
     * 10 px unit.
     */
    private static final int INDENT_PX = 90/9;
    private static final int LIST_ITEM_INDENT_PX = INDENT_PX * 9;

    /**
     * Only these three tag names are handled; every other tag is ignored by this handler.
     */
    private final String UL = "ul2";
    private final String OL = "ol2";
    private final String LI = "li2";

    /**
     * Holds the open lists with the innermost on top. Its size is passed to closeItem as the
     * depth, so a top-level list is depth 1.
     */
    private final Stack<ListTag> lists = new Stack<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable editable, XMLReader xmlReader)
    {
        // li2 must sit inside a ul2 or ol2, since peek on an empty stack throws
        // EmptyStackException; a closing list tag likewise needs a matching opening one for pop.
        if (UL.equals(tag)) {
            if (opening) {
                lists.push(new Ul());
            } else {
                lists.pop();
            }
        } else if (OL.equals(tag)) {
            if (opening) {
                lists.push(new Ol());
            } else {
                lists.pop();
            }
        } else if (LI.equals(tag)) {
            if (opening) {
                lists.peek().openItem(editable);
            } else {
                // Depth is read before the list's own closing tag pops it, so an item in a
                // top-level list gets 1.
                lists.peek().closeItem(editable, lists.size());
            }
        }
    }

    /**
     * The list object itself serves as the marker span that records where the current item began.
     */
    private static abstract class ListTag {
        protected abstract Object[] getReplaces(Editable o, int indentation);

        public void openItem(Editable text)
        {
            // Starting the item on a fresh line keeps its paragraph spans off the preceding text;
            // an empty buffer needs no newline.
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append("\n");
            }
            int len = text.length();
            // A SPAN_MARK_MARK span with start equal to end stays at this point while later text
            // is appended after it.
            text.setSpan(this, len, len, Spannable.SPAN_MARK_MARK);
        }

        public final void closeItem(Editable text, int indentation)
        {
            if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
                text.append("\n");
            }
            // getReplaces runs before the empty-item check, so an ordered item with no text still
            // advances the number.
            Object[] replaces = getReplaces(text, indentation);
            int len = text.length();
            ListTag listTag = getLast(text);
            int where = text.getSpanStart(listTag);
            text.removeSpan(listTag);
            // If the marker is still at the end, the item has no text: the marker is removed and
            // no spans are added.
            if (where != len) {
                for (Object replace : replaces) {
                    text.setSpan(replace, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        private ListTag getLast(Spanned text)
        {
            ListTag[] listTags = text.getSpans(0, text.length(), ListTag.class);
            if (listTags.length == 0)  return null;
            return listTags[listTags.length - 1];
        }
    }

    private static class Ul extends ListTag {
        @Override
        protected Object[] getReplaces(Editable o, int indentation)
        {
            // At depth 2 the standard margin is (2 - 1) * 90 = 90 px, and the bullet span adds its
            // own margin on top.
            return new Object[]{ new LeadingMarginSpan.Standard((indentation - 1) * LIST_ITEM_INDENT_PX),
                    new BulletIndentSpan(indentation) };
        }
    }
    private static class Ol extends ListTag {
        /**
         * Counts the items closed in this list. A fresh Ol is pushed for each ol2, so every list
         * starts numbering at 1.
         */
        private int number;
        @Override
        protected Object[] getReplaces(Editable o, int indentation)
        {
            ++number;
            return new Object[]{ new LeadingMarginSpan.Standard((indentation - 1) * LIST_ITEM_INDENT_PX),
                    new NumberIndentSpan(number, indentation) };
        }
    }

    private static class BulletIndentSpan extends BulletSpan {

        private int indentation;
        public BulletIndentSpan(int indentation) {
            super(0);
            this.indentation = indentation;
        }
        @Override
        public int getLeadingMargin(boolean first) {
            // Together with the standard margin from getReplaces, each item's pair of spans adds
            // 90 px: depth 1 gives 0 + 90, depth 2 gives 90 + 0, and depth 3 gives 180 - 90.
            return LIST_ITEM_INDENT_PX - LIST_ITEM_INDENT_PX * (indentation - 1);
        }
        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            // The bullet is drawn 70 px right of the margin start, with a gap width of 0 from the
            // constructor.
            super.drawLeadingMargin(canvas, paint, x + 7 * INDENT_PX, dir, top, baseline, bottom, text, start, end, first, layout);
        }
    }

    private static class NumberIndentSpan implements LeadingMarginSpan {
        private final int number;
        private int indentation;
        public NumberIndentSpan(int number, int indentation) {
            this.number = number;
            this.indentation = indentation;
        }
        @Override
        public int getLeadingMargin(boolean first) {
            return LIST_ITEM_INDENT_PX - LIST_ITEM_INDENT_PX * (indentation - 1);
        }
        @Override
        public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
            // Only the item's first line starts where the span starts, so wrapped lines get no
            // number.
            if (((Spanned) text).getSpanStart(this) == start) {
                Paint.Style style = paint.getStyle();
                paint.setStyle(Paint.Style.FILL);
                String numberString = number + ".";
                // The label is right-aligned to x + 80 px by subtracting its measured width, so
                // "12." ends where "3." does. It sits above the line bottom by the paint's
                // descent.
                canvas.drawText(numberString, x + 8 * INDENT_PX - paint.measureText(numberString), bottom - paint.descent(), paint);
                paint.setStyle(style);
            }
        }
    }
}
