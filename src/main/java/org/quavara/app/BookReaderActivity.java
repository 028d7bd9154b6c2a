/*
 * Opens a PDF book, either the bundled one copied once into the cache or a library book looked up
 * by id, and shows it one page at a time as a bitmap. onCreate builds the right-to-left layout,
 * then the single worker opens the PdfRenderer and posts the real page count back to the UI
 * thread, which calls go. go bumps a generation token and queues a render on the same worker, and
 * only a result whose token still matches is shown and saved as the reading position. The inner
 * PageView owns the shown bitmap and handles pinch, double-tap, panning and swipe paging.
 */
package org.quavara.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Shows a bundled or library PDF book page by page using PdfRenderer. */
public final class BookReaderActivity extends Activity {
    /**
     * Exact byte length the cached copy of the bundled book must have: an existing cache file of
     * another size is copied again, and a fresh copy of another size is rejected.
     */
    private static final long BOOK_BYTES = 12_576_621L;

    /**
     * One thread runs opening, every render and closing in queue order, so the renderer is never
     * used by two threads at once and the close queued in onDestroy runs after earlier renders.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private String localBookId;
    private LinearLayout root, bottom;
    private PageView canvas;
    private Button next, previous, contents, fitButton, night;
    private TextView status, pageLabel;
    private boolean dark, ready;
    private PdfRenderer renderer;
    private ParcelFileDescriptor descriptor;
    /**
     * page is the 1-based requested page; count holds a default until metadata or the renderer
     * supplies the real count; displayedPage stays 0 until a render has actually been shown.
     */
    private int page = 1, count = 466, displayedPage = 0;
    /**
     * Written on the UI thread and read on the worker, so it is volatile; a render whose token no
     * longer equals it is stale.
     */
    private volatile int generation;
    private volatile boolean destroyed;
    private String bookTitle = "عظماء الإسلام";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A null id means the bundled book; otherwise title and page count come from the library
        // metadata.
        localBookId = getIntent().getStringExtra("localBookId");
        if (localBookId != null) try {
            JSONObject book = LocalBooks.metadata(this, localBookId);
            bookTitle = book.getString("title"); count = book.getInt("pages");
        } catch (Exception e) {
            // Without metadata there is no title or page count to work with, so the activity
            // closes right away.
            Toast.makeText(this, "تعذر فتح الكتاب من المكتبة.", Toast.LENGTH_LONG).show(); finish(); return;
        }
        // The bundled book takes its start page from the intent, a library book from its stored
        // position; any failure leaves page 1.
        int savedPage = 1; try { savedPage = localBookId == null ?
            getIntent().getIntExtra("page", 1) : LocalBooks.page(this, localBookId); } catch (Exception ignored) { }
        // A restored state wins over the intent or stored page, then the value is clamped: with
        // count 466, 500 becomes 466 and 0 becomes 1.
        page = Math.max(1, Math.min(count, saved != null ? saved.getInt("page", savedPage) : savedPage));
        dark = saved == null ? getIntent().getBooleanExtra("dark", false) : saved.getBoolean("dark");

        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.setBackgroundColor(Color.rgb(66, 116, 77));
        Button close = button("رجوع", this::finish); close.setTextColor(Color.WHITE); top.addView(close);
        TextView title = new TextView(this); title.setText(bookTitle); title.setTextSize(18); title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END); title.setTextColor(Color.WHITE); title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        night = button("◐", () -> { dark = !dark; appearance(); });
        night.setContentDescription("تبديل الوضع الليلي"); night.setTextColor(Color.WHITE); top.addView(night);
        root.addView(top);
        status = new TextView(this); status.setText("جارٍ فتح الكتاب…"); status.setGravity(Gravity.CENTER); status.setTextSize(15);
        root.addView(status);
        // Zero height with weight 1 gives the page view all height left between the bars.
        canvas = new PageView(); root.addView(canvas, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        bottom = new LinearLayout(this); bottom.setGravity(Gravity.CENTER);
        next = button("التالي", () -> go(page + 1));
        previous = button("السابق", () -> go(page - 1));
        pageLabel = new TextView(this); pageLabel.setGravity(Gravity.CENTER); pageLabel.setTextSize(15);
        pageLabel.setPadding(dp(8), dp(14), dp(8), dp(14)); pageLabel.setOnClickListener(v -> jump());
        pageLabel.setContentDescription("رقم الصفحة؛ اضغط للانتقال إلى صفحة");
        bottom.addView(next); bottom.addView(pageLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(previous); root.addView(bottom);
        LinearLayout controls = new LinearLayout(this); controls.setGravity(Gravity.CENTER);
        // Jumps to a fixed page of the bundled book, so the button is hidden for library books.
        contents = button("الفهرس", () -> go(461)); controls.addView(contents);
        if (localBookId != null) contents.setVisibility(View.GONE);
        fitButton = button("ملاءمة الصفحة", () -> canvas.reset()); controls.addView(fitButton); root.addView(controls);
        setContentView(root);
        // The window draws behind the system bars; the insets listener below pads the root by the
        // bar sizes so controls stay reachable.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        else getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        root.requestApplyInsets(); appearance(); labels();
        worker.execute(() -> {
            try {
                File file = localBookId == null ? new File(getCacheDir(), "great-muslims-original.pdf") :
                    LocalBooks.file(BookReaderActivity.this, localBookId);
                // The bundled book is copied out of the assets once, since PdfRenderer needs a seekable file.
                if (localBookId == null) synchronized (BookReaderActivity.class) {
                    // The check and copy run under a class-wide lock so two reader instances never
                    // write the same temporary file together.
                    if (!file.isFile() || file.length() != BOOK_BYTES) {
                        // Copying goes to a temporary file that is renamed only after its length
                        // matches, so a cut-off copy never sits under the final name.
                        File partial = new File(getCacheDir(), "great-muslims-copy.tmp");
                        try (InputStream input = getAssets().open("books/great-muslims.pdf");
                             OutputStream output = new FileOutputStream(partial)) {
                            byte[] buffer = new byte[32768]; int read;
                            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                        }
                        if (partial.length() != BOOK_BYTES || !partial.renameTo(file)) throw new IOException("Book copy failed");
                    }
                }
                descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                renderer = new PdfRenderer(descriptor); int pages = renderer.getPageCount();
                // Runs on the UI thread; count is replaced by the renderer's page count and go
                // clamps the restored page to it.
                runOnUiThread(() -> { if (!destroyed) { count = pages; ready = true; go(page); } });
            } catch (Exception | OutOfMemoryError error) { failure(); }
        });
    }
    /**
     * Converts dp to pixels, e.g. dp(8) at density 2.75 is round(22.0) = 22.
     */
    private int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    private Button button(String text, Runnable action) {
        Button b=new Button(this); b.setText(text); b.setTextSize(14); b.setAllCaps(false);
        b.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(66,116,77))); b.setTextColor(Color.WHITE);
        b.setMinWidth(0); b.setMinimumWidth(0); b.setPadding(dp(12), dp(4), dp(12), dp(4));
        b.setOnClickListener(v -> action.run()); return b; }
    private void appearance() {
        int bg = dark ? Color.rgb(23,30,26) : Color.rgb(248,248,243);
        root.setBackgroundColor(bg); pageLabel.setTextColor(dark ? Color.WHITE : Color.BLACK);
        status.setTextColor(dark ? Color.LTGRAY : Color.DKGRAY);
        // The night button is left out, so it keeps its white text on the green bar in both modes.
        for (Button b: new Button[]{next, previous, contents, fitButton}) {
            b.setTextColor(dark ? Color.WHITE : Color.rgb(36,70,44));
            b.setBackgroundTintList(ColorStateList.valueOf(dark ? Color.rgb(50,63,55) : Color.rgb(226,233,227)));
        }
        getWindow().setStatusBarColor(Color.rgb(66,116,77)); getWindow().setNavigationBarColor(bg); canvas.invalidate();
    }
    private void labels() {
        // Until the renderer is ready every navigation button is disabled.
        pageLabel.setText(page + " / " + count); next.setEnabled(ready && page < count);
        previous.setEnabled(ready && page > 1); contents.setEnabled(ready);
    }
    /**
     * Clamps and shows the page number at once, clears the old bitmap, then renders off the UI
     * thread; does nothing before the renderer is open or after destroy.
     */
    private void go(int requested) {
        if (!ready || destroyed) return;
        page = Math.max(1, Math.min(count, requested)); labels();
        // Each request gets a new token so results of superseded renders are dropped.
        final int selected = page; final int token = ++generation;
        status.setText("جارٍ تحميل الصفحة " + selected + "…"); status.setVisibility(View.VISIBLE);
        canvas.clear();
        // Target length, e.g. width 1080 gives 2160, capped to 1600; width 400 gives 800, raised
        // to 1000.
        int target = Math.min(1600, Math.max(1000, getResources().getDisplayMetrics().widthPixels * 2));
        worker.execute(() -> {
            Bitmap bitmap = null;
            try {
                // Skips work for a request already superseded by a newer go call.
                if (destroyed || token != generation) return;
                // PdfRenderer pages are 0-based while page is 1-based.
                try (PdfRenderer.Page pdf = renderer.openPage(selected-1)) {
                    int[] size = LocalBookFiles.renderSize(pdf.getWidth(), pdf.getHeight(), target);
                    bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                    // A new ARGB_8888 bitmap is transparent, so it is filled white before the page
                    // is drawn on top of it.
                    bitmap.eraseColor(Color.WHITE);
                    pdf.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                }
                Bitmap finished = bitmap;
                // Checked again on the UI thread because another request may have arrived while
                // this result was being posted; a stale bitmap is recycled here.
                runOnUiThread(() -> { if (destroyed || token != generation) finished.recycle();
                    else { displayedPage = selected; canvas.show(finished);
                        canvas.setContentDescription("صفحة " + selected + " من " + bookTitle + "؛ كبّر بإصبعين");
                        // The bundled book's position goes to shared preferences, a library book's
                        // through LocalBooks.savePage, whose failure only shows a toast.
                        if (localBookId == null) getSharedPreferences("book-reader", MODE_PRIVATE).edit().putInt("great-page", selected).apply();
                        else try { LocalBooks.savePage(this, localBookId, selected); }
                        catch (Exception error) { Toast.makeText(this, "تعذر حفظ موضع القراءة.", Toast.LENGTH_SHORT).show(); }
                        status.setVisibility(View.GONE); } });
            } catch (Exception | OutOfMemoryError error) { if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); if (token == generation) failure(); }
        });
    }
    /**
     * Posted to the UI thread because it is called from the worker; skipped once destroyed.
     */
    private void failure() { runOnUiThread(() -> { if (!destroyed) { status.setText("تعذر عرض الصفحة. أعد فتح الكتاب وحاول مجددًا."); status.setVisibility(View.VISIBLE); Toast.makeText(this, "تعذر فتح صفحة الكتاب", Toast.LENGTH_LONG).show(); } }); }
    private void jump() {
        if (!ready) return; EditText field=new EditText(this); field.setInputType(InputType.TYPE_CLASS_NUMBER); field.setText(String.valueOf(page)); field.selectAll(); field.setGravity(Gravity.CENTER);
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("انتقال إلى صفحة (1–" + count + ")").setView(field).setNegativeButton("إلغاء",null).setPositiveButton("انتقال",null).create();
        // The positive button's listener is replaced after the dialog shows, so invalid input
        // keeps the dialog open and shows an error; out-of-range numbers are routed through the
        // same catch as non-numbers.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> { try { int value=Integer.parseInt(field.getText().toString().trim()); if(value<1||value>count) throw new NumberFormatException(); go(value); dialog.dismiss(); } catch(NumberFormatException e){ field.setError("أدخل رقمًا من 1 إلى " + count); } })); dialog.show(); }
    /**
     * Saves the page actually shown, falling back to the requested one. onDestroy raises
     * generation so in-flight renders drop their results, and queues the close behind them;
     * shutdown still lets queued tasks finish.
     */
    @Override protected void onSaveInstanceState(Bundle out){out.putInt("page",displayedPage==0?page:displayedPage);out.putBoolean("dark",dark);super.onSaveInstanceState(out);}    @Override protected void onDestroy(){destroyed=true;generation++;if(canvas!=null)canvas.clear();worker.execute(()->{try{if(renderer!=null)renderer.close();}catch(Exception ignored){}try{if(descriptor!=null)descriptor.close();}catch(Exception ignored){}});worker.shutdown();super.onDestroy();}

    /**
     * Draws the bitmap scaled to fit the view times zoom, centred and then shifted by panX and
     * panY.
     */
    private final class PageView extends View {
        private final ScaleGestureDetector scale;
        private final GestureDetector gesture;
        private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // Inverts the page colours for night mode.
        private final ColorMatrixColorFilter invert=new ColorMatrixColorFilter(new ColorMatrix(new float[]{-1,0,0,0,255,0,-1,0,0,255,0,0,-1,0,255,0,0,0,1,0}));
        /**
         * zoom stays within 1 to 4; pinched marks a touch sequence that used scaling so its lift
         * cannot turn a page.
         */
        private Bitmap bitmap; private float zoom=1,panX,panY,downX,downY; private boolean pinched;
        /**
         * Returning false with no bitmap ignores the pinch.
         */
        PageView(){super(BookReaderActivity.this);scale=new ScaleGestureDetector(BookReaderActivity.this,new ScaleGestureDetector.SimpleOnScaleGestureListener(){public boolean onScaleBegin(ScaleGestureDetector d){pinched=true;return bitmap!=null;}
            // Keeps the point under the fingers still: in a 1000 px wide view, focus at x 700 and
            // pan 0, zoom 1 to 2 gives panX = (0 - 200) * 2 + 200 = -200.
            public boolean onScale(ScaleGestureDetector d){float old=zoom;zoom=Math.max(1,Math.min(4,zoom*d.getScaleFactor()));float r=zoom/old;panX=(panX-d.getFocusX()+getWidth()/2f)*r+d.getFocusX()-getWidth()/2f;panY=(panY-d.getFocusY()+getHeight()/2f)*r+d.getFocusY()-getHeight()/2f;clamp();invalidate();return true;}});
            gesture=new GestureDetector(BookReaderActivity.this,new GestureDetector.SimpleOnGestureListener(){public boolean onDown(MotionEvent e){return true;}

                // Toggles between 1 and 2.5 centred on the tap: tapping x 300 in a 1000 px view
                // gives panX = (500 - 300) * 1.5 = 300 before clamping.
                public boolean onDoubleTap(MotionEvent e){zoom=zoom>1.05f?1f:2.5f;panX=(getWidth()/2f-e.getX())*(zoom-1);panY=(getHeight()/2f-e.getY())*(zoom-1);clamp();invalidate();return true;}

                // Pans only while zoomed past 1.05 and not pinching; the distances are old minus
                // new position, hence the subtraction.
                public boolean onScroll(MotionEvent a,MotionEvent b,float dx,float dy){if(!scale.isInProgress()&&zoom>1.05f){panX-=dx;panY-=dy;clamp();invalidate();}return true;}});}
        /**
         * The view owns its bitmap: show recycles the previous one first, and clear also resets
         * zoom and pan.
         */
        void clear(){if(bitmap!=null){bitmap.recycle();bitmap=null;}reset();} void show(Bitmap b){clear();bitmap=b;invalidate();}
        void reset(){zoom=1;panX=panY=0;invalidate();}
        /**
         * View 1000x1600 and bitmap 1600x2263 gives min(0.625, 0.707) = 0.625.
         */
        private float fit(){return bitmap==null?1:Math.min(getWidth()/(float)bitmap.getWidth(),getHeight()/(float)bitmap.getHeight());}
        /**
         * Limits pan to half the overflow: a page scaled to 2000 px wide in a 1000 px view allows
         * -500 to 500; a page smaller than the view gets limit 0 and stays centred.
         */
        private void clamp(){if(bitmap==null){panX=panY=0;return;}float s=fit()*zoom;float mx=Math.max(0,(bitmap.getWidth()*s-getWidth())/2),my=Math.max(0,(bitmap.getHeight()*s-getHeight())/2);panX=Math.max(-mx,Math.min(mx,panX));panY=Math.max(-my,Math.min(my,panY));}
        protected void onSizeChanged(int w,int h,int ow,int oh){clamp();}
        /**
         * Inverts the page in night mode. Unzoomed, a lift with no pinch, moving over 60 dp
         * sideways and 1.5 times the vertical distance, turns the page, a rightward swipe going
         * forward; any other such lift is a click.
         */
        protected void onDraw(Canvas c){super.onDraw(c);c.drawColor(dark?Color.rgb(23,30,26):Color.rgb(235,237,232));if(bitmap==null)return;float s=fit()*zoom;float w=bitmap.getWidth()*s,h=bitmap.getHeight()*s;float x=(getWidth()-w)/2+panX,y=(getHeight()-h)/2+panY;paint.setColorFilter(dark?invert:null);c.drawBitmap(bitmap,null,new RectF(x,y,x+w,y+h),paint);}        public boolean onTouchEvent(MotionEvent e){if(e.getActionMasked()==MotionEvent.ACTION_DOWN){pinched=false;downX=e.getX();downY=e.getY();}scale.onTouchEvent(e);gesture.onTouchEvent(e);if(e.getActionMasked()==MotionEvent.ACTION_UP&&!pinched&&zoom<=1.05f&&bitmap!=null){float dx=e.getX()-downX,dy=e.getY()-downY;if(Math.abs(dx)>dp(60)&&Math.abs(dx)>Math.abs(dy)*1.5f)go(page+(dx>0?1:-1));else performClick();}return true;}

        /**
         * Reports the click as handled, so tapping the page view changes nothing else.
         */
        public boolean performClick(){super.performClick();return true;}
    }
}
