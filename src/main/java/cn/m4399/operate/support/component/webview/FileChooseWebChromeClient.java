/*
 * Serves HTML file inputs for a page hosted in an HtmlFragment. It opens a picker through the
 * fragment's startActivityForResult and keeps the WebView's callback until the fragment forwards
 * the result to onActivityResult. On API 21 and later, onShowFileChooser uses a Uri array callback
 * and REQUEST_SELECT_FILE. The openFileChooser overloads keep a single Uri callback, ask only for
 * images and use FILE_CHOOSER_RESULT_CODE. Each stored callback is answered once and then cleared.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ResUtils;
import cn.m4399.operate.ToastUtils;
import cn.m4399.operate.support.app.HtmlFragment;

@Keep
public class FileChooseWebChromeClient extends AlWebView.AlWebChromeClient {

    private static final int REQUEST_SELECT_FILE = 100;
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private final HtmlFragment htmlFragment;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    public FileChooseWebChromeClient(HtmlFragment html, AlWebView alWebView) {
        super(alWebView);
        htmlFragment = html;
    }

    // 使用系统文件管理器选择图片
    private boolean tryMiuiFileChooser(Intent intent) {
        try {
            intent.setPackage("com.android.fileexplorer");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // A still pending callback is answered with null first, so the earlier request completes
        // with no files before the new one replaces it.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }

        uploadMessageArray = filePathCallback;
        try {
            htmlFragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            uploadMessageArray = null;
            ToastUtils.show(ResUtils.getStringId("m4399_webview_show_file_chooser_failed"));
            return false;
        }
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> filePathCallback, String acceptType, String capture) {
        uploadMessage = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }

    public void openFileChooser(ValueCallback<Uri> filePathCallback) {
        uploadMessage = filePathCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The path is chosen by the runtime SDK, so on API 21 and later only the array callback is
        // answered, and below that only the single Uri callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE && uploadMessageArray != null) {
                // parseResult turns the result code and intent into the chosen Uris, or null on a
                // cancelled result.
                uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE && uploadMessage != null) {
                // A cancelled pick or a missing intent gives null, so the page still gets an
                // answer.
                Uri result = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;

            }
        }
    }
}
