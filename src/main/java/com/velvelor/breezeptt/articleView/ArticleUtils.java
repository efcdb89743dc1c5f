/*
 * Static helpers for the article screen. They provide a text-size dialog that stores the chosen
 * size in AppPreferences and reports it through TextSizeListener, plus in-place edits of the
 * article's List<ArticleCounter>. They can also export a run of image-bearing chunks as one PNG
 * and fetch a batch of items through the command queue. The list helpers never change the list's
 * size: they either edit TextItem text or swap TextChunkItem entries for TextItem entries at the
 * same positions. fetchAll turns each string in a list into a PushCommand in one group and reports
 * progress, results, errors and cancels per index to a PageLoadListener.
 */
package com.velvelor.breezeptt.articleView;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.velvelor.breezeptt.R;
import com.velvelor.breezeptt.ansi.AnsiTextUtils;
import com.velvelor.breezeptt.ansi.Logger;
import com.velvelor.breezeptt.articleView.holder.ArticleCounter;
import com.velvelor.breezeptt.articleView.items.TextChunkItem;
import com.velvelor.breezeptt.articleView.items.TextItem;
import com.velvelor.breezeptt.command.CommandQueue;
import com.velvelor.breezeptt.command.PttCommand;
import com.velvelor.breezeptt.command.PushCommand;
import com.velvelor.breezeptt.model.ArticleIdentifier;
import com.velvelor.breezeptt.settings.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;

public class ArticleUtils
{
    public interface TextSizeListener
    {
        void onTextSizeChanged(float newSize);
    }

    /**
     * Builds, shows and returns the dialog; size changes take effect while the slider moves, and
     * the OK button only closes it.
     */
    public static Dialog showTextSizeDialog(final Activity activity, final TextSizeListener listener)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout content = (LinearLayout) inflater.inflate(R.layout.text_size_dialog, null);
        Dialog dialog = (new androidx.appcompat.app.AlertDialog.Builder(activity)).setView(content).setPositiveButton("OK", null).create();
        final SeekBar seekBar = (SeekBar) content.findViewById(R.id.seekTextSize);
        Button defaultButton = (Button) content.findViewById(R.id.defaultSize);
        float currentSize = TextItem.getTextSize();
        // The slider position is the size mapped linearly from 12..30 onto 0..100, so a current
        // size of 21 gives (21 - 12) * 100 / 18 = 50.
        seekBar.setProgress((int) ((currentSize - 12.0F) * 100 / (30.0F - 12.0F)));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Setting the progress from code, as the default button does, reports fromUser
                // false, so this guard stops that call from notifying and saving a second time.
                if (!fromUser) return;
                // Inverse of the mapping above: progress 50 gives 50 * 18 / 100 + 12 = 21,
                // progress 0 gives 12 and 100 gives 30.
                float newSize = progress * (30.0F - 12.0F) / 100 + 12;
                if (listener != null)
                {
                    listener.onTextSizeChanged(newSize);
                }
                Logger.logVerbose("TXT", "new text size=" + newSize);
                // Each user move stores the size at once, so it is kept even if the dialog is
                // dismissed without pressing OK.
                AppPreferences.getInstance().setContentTextSize(newSize);
            }
            @Override
            public void onStartTrackingTouch(SeekBar arg0) {}
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {}

        });
        defaultButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The stored size is reset first and then read back, so the listener and the
                // slider both get the default value.
                AppPreferences.getInstance().resetContentTextSize();
                if (listener != null)
                {
                    listener.onTextSizeChanged(AppPreferences.getInstance().getContentTextSize());
                }
                seekBar.setProgress((int) ((AppPreferences.getInstance().getContentTextSize() - 12.0F) * 100 / (30.0F - 12.0F)));
            }
        });
        dialog.show();
        return dialog;
    }

    /**
     * Strips exactly one trailing newline from each TextItem, so "abc\n\n" becomes "abc\n"; other
     * item types are left alone.
     */
    public static void trimTrailingNewlines(List<ArticleCounter> items)
    {
        int i = 0;
        for (i = 0; i < items.size(); i++) {
            ArticleCounter baseItem = items.get(i);
            if (!(baseItem instanceof TextItem))
                continue;
            TextItem item = (TextItem) baseItem;
            String itemString = item.text.toString();
            if (!itemString.endsWith("\n"))
                continue;
            CharSequence substring = item.text.subSequence(0, item.text.length() - 1);
            // A text that was only "\n" becomes a single space rather than an empty string, so no
            // item ends up with empty text.
            if (substring.length() == 0)
                item.text = new SpannableStringBuilder(" ");
            else
                item.text = (SpannableStringBuilder) substring;
        }
    }

    /**
     * Runs the runnable only when the auto-follow preference is on; a null runnable is ignored.
     */
    public static void runIfEnabled(Activity activity ,Runnable runnable)
    {
        if (!AppPreferences.getInstance().isAutoFollowOnPushCommentArticle()) return;
        if (runnable != null)
        {
            runnable.run();
        }
    }

    /**
     * Replaces the TextChunkItem where the run starts, and every TextChunkItem directly after it,
     * with a TextItem carrying the same text at the same position. Any other item type ends the
     * run, and only the start item can begin it again. Example: [Text, ChunkA(start), ChunkB,
     * Text, ChunkC] turns ChunkA and ChunkB into TextItem and keeps ChunkC.
     */
    public static void convertImagesToText(List<ArticleCounter> items, TextChunkItem textChunk)
    {
        ArrayList<TextChunkItem> textChunkItems = new ArrayList<>(5);
        ArrayList<Integer> itemIndices = new ArrayList<>(5);
        boolean inItem = false;
        // A chunk with children starts the run at its first child rather than at itself.
        if (textChunk.children.size() > 0) textChunk = textChunk.children.get(0);
        for (int i = 0; i < items.size(); i++)
        {
            ArticleCounter item = items.get(i);
            if (!(item instanceof TextChunkItem)) {
                inItem = false;
                continue;
            }
            // Outside a run, only the start item itself opens one.
            if (item != textChunk && !inItem) {
                continue;
            }
            inItem = true;
            textChunkItems.add((TextChunkItem) item);
            itemIndices.add(Integer.valueOf(i));
        }
        // The scan recorded indices so that replacement uses set, which keeps the list size and
        // the positions of all other items unchanged.
        for (int i = 0; i < textChunkItems.size(); i++)
        {
            items.set(itemIndices.get(i), new TextItem(textChunkItems.get(i).text));
        }
    }

    /**
     * Collects the same run of TextChunkItem entries as convertImagesToText, stacks their images
     * top to bottom into one bitmap and writes it as a PNG to the public Downloads folder. It
     * returns false when the run is empty, holds no image, or writing fails.
     */
    public static boolean saveImagesAsPng(List<ArticleCounter> items, TextChunkItem textChunk, String prefix)
    {
        ArrayList<TextChunkItem> textChunkItems = new ArrayList<>(5);
        boolean inItem = false;
        if (textChunk.children.size() > 0) textChunk = textChunk.children.get(0);
        for (int i = 0; i < items.size(); i++)
        {
            ArticleCounter item = items.get(i);
            if (!(item instanceof TextChunkItem))
            {
                inItem = false;
                continue;
            }
            if (item == textChunk || inItem)
            {
                inItem = true;
                textChunkItems.add((TextChunkItem) item);
            }
        }
        if (textChunkItems.size() == 0) return false;

        // The bitmap is as tall as all images together and as wide as the widest, so images of
        // 800x20 and 600x20 give 800x40; items with a null image are skipped in both passes.
        int bitmapHeight = 0;
        int bitmapWidth = 0;
        for (TextChunkItem textItem : textChunkItems)
        {
            if (textItem.image == null) continue;
            bitmapHeight += textItem.image.getHeight();
            if (textItem.image.getWidth() > bitmapWidth)
                bitmapWidth = textItem.image.getWidth();
        }
        if (bitmapWidth == 0 || bitmapHeight == 0) return false;
        // RGB_565 has no alpha channel, so the saved image is fully opaque.
        Bitmap result = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(result);
        int y = 0;
        for (TextChunkItem textItem : textChunkItems)
        {
            if (textItem.image == null) continue;
            // Every image is drawn at x = 0 and y advances by its height, keeping list order from
            // top to bottom.
            canvas.drawBitmap(textItem.image, 0, y, null);
            y += textItem.image.getHeight();
        }

        try
        {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss");
            // The name is prefix, an underscore, the current month-day and time to the second,
            // then .png, so two saves within the same second use the same name.
            String outputName = prefix + "_" + df.format(c.getTime()) + ".png";
            File file = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), outputName);
            file.createNewFile();
            // The whole PNG is encoded into memory first and then written in one call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.PNG, 0, bos);
            byte[] bitmapdata = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            // The finally block closes the stream even when write or flush throws.
            try
            {
                fos.write(bitmapdata);
                fos.flush();
            } finally
            {
                fos.close();
            }
        } catch (Exception e)
        {
            // Any exception, from creating the file through closing it, is logged and reported as
            // false.
            Logger.logDebug("ANSI", "fail to save ansi image");
            return false;
        }
        return true;
    }

    /**
     * Callbacks for fetchAll, each keyed by the item's index in the input list.
     */
    public interface PageLoadListener
    {
        void onItemLoaded(int pageIndex, String url, String html);
        void onItemProgress(int pageIndex, int percent);
        void onItemCancelled(int pageIndex);
        void onItemError(int pageIndex, String error);
        void onAllLoaded();
    }

    /**
     * Queues one PushCommand for list.get(index) in the given group and then runs the queue; the
     * anonymous listener captures index so that each callback can name its item.
     */
    private static void fetchItem(final List<String> list, final int index,
                                  PushCommand.PushKind pushKind, ArticleIdentifier identifier,
                                  PttCommand.CommandGroup group, final PageLoadListener listener)
    {
        final PushCommand pushCommand = new PushCommand(identifier, list.get(index), pushKind);
        pushCommand.setListener(new PttCommand.CommandListener() {
            @Override
            public void onProgress(int progress, Object data) {
                // Only progress code 1 is forwarded, and its data is read as an Integer percent.
                if (progress == 1)
                {
                    int percent = (Integer) data;
                    if (listener != null)
                        listener.onItemProgress(index, percent);
                }
            }

            @Override
            public void onCompleted(Object result) {
                String rawContent = (String) result;
                if (listener != null)
                {
                    listener.onItemLoaded(index, list.get(index), rawContent);
                    // onAllLoaded fires right after the item at the last index loads; it is not
                    // tied to how many of the other items have finished.
                    if (index == list.size() - 1)
                        listener.onAllLoaded();
                }
            }

            @Override
            public void onError(PttCommand.ErrorCode error, String message) {
                if (listener != null)
                {
                    listener.onItemError(index, message);
                }
            }

            @Override
            public void onAborted(String reason) {
                // No cancel is reported when the command has already failed.
                if (pushCommand.isFailed()) return;
                if (listener != null)
                {
                    listener.onItemCancelled(index);
                }
            }
        });
        // The command is enqueued before process is called, so it is already in the group when the
        // queue runs.
        CommandQueue.getInstance().enqueueInGroup(pushCommand, group);
        CommandQueue.getInstance().process();
    }

    /**
     * Queues one fetch per entry in list order; an empty list queues nothing and never calls
     * onAllLoaded.
     */
    public static void fetchAll(List<String> list, PushCommand.PushKind pushKind, ArticleIdentifier identifier,
                                PttCommand.CommandGroup group, final PageLoadListener listener)
    {
        for (int i = 0; i < list.size(); i++)
        {
            fetchItem(list, i, pushKind, identifier, group, listener);
        }
    }

    /**
     * Applies removeSoftLineBreaks to the text of every TextItem, editing it in place.
     */
    public static void trimTextItems(List<ArticleCounter> items)
    {
        for (ArticleCounter baseItem : items)
        {
            if (!(baseItem instanceof TextItem)) continue;
            TextItem textItem = (TextItem) baseItem;
            removeSoftLineBreaks(textItem.text);
        }
    }

    /**
     * Joins wrapped lines by deleting the newline at the end of each matched line that is long
     * enough and has a single space before the newline.
     */
    public static void removeSoftLineBreaks(SpannableStringBuilder text)
    {
        // \n between long text lines should be removed
        Matcher m = AnsiTextUtils.linePattern.matcher(text);
        while (m.find())
        {
            int start = m.start();
            // The matcher reads text as it is edited, so end already counts the earlier deletions.
            int end = m.end();
            String match = m.group();
            // Lines under 40 characters, counting the newline, are kept as real breaks.
            if (match.length() < 40) continue;
            // Three spaces before the newline mark an intended break, so that line is kept.
            if (match.charAt(match.length() - 2) == ' '
                    && match.charAt(match.length() - 3) == ' '
                    && match.charAt(match.length() - 4) == ' ') continue;
            // Only join lines with enough visible characters that end in a space
            if (AnsiTextUtils.countDisplayChars(match) < 30 || match.charAt(match.length() - 2) != ' ') continue;
            // The deletion below removes the match's last character, so that character must be the
            // newline itself.
            if (match.charAt(match.length() - 1) != '\n') continue;
            // Deleting the newline joins this line to the next one.
            text.delete(end - 1, end);
        }
    }
}
