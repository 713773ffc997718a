/*
 * Answers web file-input requests by starting a chooser. The chooser offers a get-content picker
 * for any MIME type plus a camera capture intent that writes to a new file in public Pictures. The
 * pending ValueCallback and the camera file path are held as fields until the host activity
 * forwards its onActivityResult to handleActivityResult. That call resolves the callback with the
 * picked URI, the captured file URI, or null. The request code 1 used when launching must match
 * the checks in handleActivityResult.
 */
package com.garlatro.android.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class FileChooserChromeClient(private val context: AppCompatActivity) : WebChromeClient() {

    private val tag = FileChooserChromeClient::class.java.simpleName
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var cameraImagePath: String? = null
    private var legacyFilePathCallback: ValueCallback<Uri>? = null


    private fun createImageFile(): File {
        // Combined with createTempFile's generated suffix, the timestamp gives each capture its
        // own file name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss")
            .format(Date())
        val storageDir = Environment
            .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // This can throw IOException, for example if the directory is unavailable;
        // onShowFileChooser catches it.
        return File.createTempFile("img_${timeStamp}_", ".jpg", storageDir)
    }

    private fun createContentIntent(): Intent {
        val imageIntent = Intent(Intent.ACTION_GET_CONTENT)
        imageIntent.addCategory(Intent.CATEGORY_OPENABLE)
        imageIntent.type = "*/*"
        return imageIntent
    }


    override fun onShowFileChooser(
        webView: WebView, filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // An earlier callback that was never resolved is completed with null before being
        // replaced. WebView waits for each callback to receive a value, so skipping this could
        // leave the earlier input stuck.
        this.filePathCallback?.onReceiveValue(null)
        this.filePathCallback = filePathCallback

        var takePictureIntent: Intent? = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // When no camera activity resolves, this block is skipped and the intent is still offered
        // as-is, without an output file.
        if (takePictureIntent!!.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
                takePictureIntent.putExtra("PhotoPath", cameraImagePath)
            } catch (ex: IOException) {
                // Error occurred while creating the File
                Log.e(tag, "Image file creation failed", ex)
            }
            if (photoFile != null) {
                // The "file:" prefix makes the path parseable by Uri.parse in
                // handleActivityResult.
                cameraImagePath = "file:" + photoFile.absolutePath
                takePictureIntent.putExtra(
                    MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(photoFile)
                )
            } else {
                // If a camera app exists but the file could not be created, the camera option is
                // dropped and only the content picker is offered.
                takePictureIntent = null
            }
        }

        val takePictureIntents: Array<Intent?> = if (takePictureIntent != null)
            arrayOf(takePictureIntent)
        else arrayOf()

        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, createContentIntent())
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, takePictureIntents)

        context.startActivityForResult(chooserIntent, 1)
        // Returning true tells WebView this client will deliver a value to filePathCallback.
        return true
    }


    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // API 21  + Android 5
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            var results: Array<Uri>? = null
            //Check if response is positive
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == 1) {
                    if (filePathCallback == null) {
                        return
                    }
                    val cameraImagePathStr = cameraImagePath
                    // This value is overwritten by the next block whenever data carries a URI, so
                    // a picked file wins over the camera path. A camera capture with EXTRA_OUTPUT
                    // typically returns no data URI, which leads to the else branch and the stored
                    // file path.
                    if (data != null && data.data != null && cameraImagePathStr != null) {
                        results = arrayOf(Uri.parse(cameraImagePathStr))
                    }
                    if (data != null && data.data != null) {
                        val dataString = data.dataString
                        if (dataString != null) {
                            results = arrayOf(Uri.parse(dataString))
                        }
                    } else {
                        if (cameraImagePathStr != null) {
                            results = arrayOf(Uri.parse(cameraImagePathStr))
                        }

                    }
                }
            }

            // A cancelled or failed result still reaches here with results null, so the page's
            // input receives null and can be used again.
            if (filePathCallback != null) {
                filePathCallback?.onReceiveValue(results)
                filePathCallback = null
            }
        } else {
            if (requestCode == 1) {
                if (legacyFilePathCallback == null) {
                    return
                }
                // On this path, a missing intent or a result other than RESULT_OK resolves the
                // callback with null.
                val result = if (data == null || resultCode != Activity.RESULT_OK) {
                    null
                } else {
                    data.data
                }

                legacyFilePathCallback!!.onReceiveValue(result)
                legacyFilePathCallback = null
            }
        }
    }
}
