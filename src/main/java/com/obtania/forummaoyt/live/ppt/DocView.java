/*
 * Hosts a document rendered by a parser chosen from the Uri's MIME type and relays the parser's
 * events to a DocListener. parseDoc or parseImage releases any previous parser and picks a PDF,
 * image, DOCX, XLSX or PPTX parser. The new parser gets the shared parseCallback, then its view is
 * added with a height sized to the surface's aspect ratio, then the Uri is opened. The callback
 * turns parser events into onOpen, onError plus onClose, surface lookups and delayed posts on this
 * view. The child height uses the last size reported by onSurfaceSizeChanged.
 */
package com.obtania.forummaoyt.live.ppt;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obtania.forummaoyt.live.ppt.impl.DocxParser;
import com.obtania.forummaoyt.live.ppt.impl.ImageParser;
import com.obtania.forummaoyt.live.ppt.impl.PDFParser;
import com.obtania.forummaoyt.live.ppt.impl.PptxParser;
import com.obtania.forummaoyt.live.ppt.impl.XlsxParser;
import com.obtania.forummaoyt.live.ppt.parser.IDocumentParser;
import com.obtania.forummaoyt.live.ppt.parser.IParseCallback;

public class DocView extends FrameLayout {

    private static final String MIME_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    private static final String MIME_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    private static final String MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    /**
     * Set true only when the parser reports open success; cleared by close and by parse errors.
     */
    private boolean isDocShowing = false;
    /**
     * Last surface size from onSurfaceSizeChanged; both stay 0 until it is called.
     */
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;

    /**
     * Built once in init and shared by every parser this view creates, so each parser's events
     * reach whatever DocListener is current.
     */
    @Nullable
    private IParseCallback parseCallback;
    @Nullable
    private DocListener mDocListener;
    @Nullable
    private IDocumentParser documentParser;

    public void setDocListener(@Nullable DocListener mDocListener) {
        this.mDocListener = mDocListener;
    }

    public DocView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public DocView(Context context) {
        this(context, null);
    }

    public DocView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * close runs first so the listener still receives onClose before it is dropped.
     */
    public void release() {
        close();
        mDocListener = null;
    }

    /**
     * Notifies onClose even when no document is open, then releases and forgets the parser.
     */
    public void close() {
        isDocShowing = false;
        if (null != mDocListener) {
            mDocListener.onClose();
        }
        if (null != documentParser) {
            documentParser.release();
        }
        documentParser = null;
    }

    private void init(Context context) {
        parseCallback = new IParseCallback() {
            @Override
            public void onOpenSuccess() {
                isDocShowing = true;
                if (null != mDocListener) {
                    mDocListener.onOpen();
                }
            }

            @Nullable
            @Override
            public Surface getSurface() {
                // Returns null when no listener is set, so a parser may receive no surface.
                if (null != mDocListener) {
                    return mDocListener.getSurface();
                }
                return null;
            }

            @Override
            public void onError(String msgText, Throwable e) {
                // A parse error is reported as onError followed by onClose, the same pair used for
                // an unsupported format.
                isDocShowing = false;
                if (null != mDocListener) {
                    mDocListener.onError(msgText);
                    mDocListener.onClose();
                }
            }

            @Override
            public void onPost(Runnable action, int delayMillis) {
                // Runs the action on this view's UI thread after the delay.
                postDelayed(action, delayMillis);
            }
        };
    }

    //surface 尺寸发生变化
    public void onSurfaceSizeChanged(int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        if (null != documentParser) {
            final View view = documentParser.getView();
            final ViewGroup.LayoutParams params = view.getLayoutParams();
            // Keeps the current width and sets the height from the surface aspect ratio: width
            // 1080 with a 1920x1080 surface gives 1080 / 1.778 = 607.
            final int newHeight = (int) (((float) params.width) / ((float) width / height));
            params.height = newHeight;
            view.setLayoutParams(params);
        }
    }

    // Re-attaches the parse callback to the current parser
    public void onSurfaceChanged(Surface newSurface) {
        if (null != documentParser) {
            documentParser.setParseCallback(parseCallback);
        }
    }

    /**
     * Images skip the persistable permission step that parseDoc attempts.
     */
    public void parseImage(@NonNull Uri uri) {
        parseDoc(uri, false);
    }

    public void parseDoc(@NonNull Uri uri) {
        parseDoc(uri, true);
    }

    private void parseDoc(@NonNull Uri uri, boolean needCheckPermission) {
        final Context context = getContext();
        final ContentResolver contentResolver = context.getContentResolver();
        if (needCheckPermission) {
            try {
                // Persists read access to the Uri. This throws for Uris not granted as
                // persistable, and the failure is only logged, so parsing still goes ahead.
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        final String fileName = getFileName(uri);
        String mimeType = contentResolver.getType(uri);
        // A null type becomes "unknown" so the startsWith check below never runs on null and the
        // error message names something.
        if (mimeType == null) {
            mimeType = "unknown";
        }
        print("---Doc: " + fileName + ", type: " + mimeType);
        // The previous parser is released before the new one is chosen, even when the new Uri
        // turns out to be unsupported.
        if (documentParser != null) {
            documentParser.release();
        }
        if ("application/pdf".equals(mimeType)) {
            documentParser = createPDFParser(context);
        } else if (mimeType.startsWith("image/")) {
            documentParser = createImageParser(context);
        } else if (MIME_DOCX.equals(mimeType)) {
            documentParser = new DocxParser(context);
        } else if (MIME_XLSX.equals(mimeType)) {
            documentParser = new XlsxParser(context);
        } else if (MIME_PPTX.equals(mimeType)) {
            documentParser = new PptxParser(context);
        } else {
            documentParser = null;
        }
        if (documentParser != null) {
            // The callback is set before the view is attached and the Uri opened, so events raised
            // during open reach the listener.
            documentParser.setParseCallback(parseCallback);
            attachDocumentParserView(documentParser);
            documentParser.open(context, uri);
        } else {
            if (null != mDocListener) {
                mDocListener.onError("Unsupported format: " + mimeType);
                mDocListener.onClose();
            }
        }
    }

    private void attachDocumentParserView(@NonNull IDocumentParser parser) {
        final View view = parser.getView();
        // Views that already have a parent are left in place, because adding them again would make
        // addView throw.
        boolean attach = view.getParent() == null;
        if (attach) {
            final int childWidth = getWidth();
            // Width matches this view and height follows the surface aspect ratio, with the child
            // centered vertically.
            final int childHeight = (int) (((float) childWidth) / ((float) surfaceWidth / surfaceHeight));
            final LayoutParams params = new LayoutParams(childWidth, childHeight);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(view, params);
        }
    }

    @NonNull
    private IDocumentParser createImageParser(Context context) {
        return new ImageParser(context);
    }

    @NonNull
    private IDocumentParser createPDFParser(Context context) {
        return new PDFParser(context);
    }

    public boolean openDocumentChooser(Activity activity, int requestCode) {
        // The chooser offers DOCX, PPTX, XLSX and PDF but not images, which go through parseImage.
        return openChooser(activity, new String[]{MIME_DOCX, MIME_PPTX, MIME_XLSX, "application/pdf"}, requestCode);
    }

    private boolean openChooser(Activity activity, String[] mimeTypes, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            activity.startActivityForResult(intent, requestCode);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Prefers the provider's display name for content Uris, else the last segment of the path, so
     * "/docs/a.pdf" gives "a.pdf"; returns an empty string when the Uri has no path. The result is
     * only logged.
     */
    private String getFileName(@NonNull Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // A missing column gives index -1, which makes getString throw; the exception
                    // is caught and the path fallback is used.
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (null != result) {
                int cut = result.lastIndexOf('/');
                if (cut != -1) {
                    result = result.substring(cut + 1);
                }
            } else {
                result = "";
            }
        }
        return result;
    }

    private void print(String msg) {
        // Logs at error level under the DocView tag.
        Log.e("DocView", msg);
    }

    public interface DocListener {

        void onClose();

        void onOpen();

        void onError(String msg);

        /**
         * Supplies the Surface that parsers request through the parse callback.
         */
        Surface getSurface();
    }
}
