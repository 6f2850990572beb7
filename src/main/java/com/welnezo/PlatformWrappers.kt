/*
 * Each public method forwards its arguments to a single Android, Java or library call and returns
 * that call's result unchanged, so no state is kept here and the calls can be made in any order.
 * @JvmStatic lets Java code call them as static methods of PlatformWrappers. Several of the
 * members they reach exist only from a given Android API level, as noted on each method, so a call
 * fails on earlier devices.
 */
package com.welnezo

import android.graphics.BitmapFactory
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.ColorSpace
import android.graphics.drawable.Drawable
import android.hardware.fingerprint.FingerprintManager
import android.media.ExifInterface
import android.view.ActionMode
import android.view.WindowInsets
import androidx.fragment.app.FragmentActivity
import com.facebook.react.views.text.ReactTextView
import com.facebook.react.views.textinput.ReactEditText
import com.facebook.react.views.view.ReactViewGroup
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.BaseTransientBottomBar
import java.io.FileDescriptor
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileSystemException
import java.security.Signature
import javax.crypto.Cipher
import javax.crypto.Mac

/**
 * Static wrappers around platform and library API calls.
 */
object PlatformWrappers {
    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. Context.checkSelfPermission
     * exists from API 23.
     */
    @JvmStatic
    fun checkSelfPermission(activity: FragmentActivity, permission: String): Int =
        activity.checkSelfPermission(permission)

    /**
     * Reads TextView.getBreakStrategy, available from API 23, which returns one of the
     * Layout.BREAK_STRATEGY_* constants.
     */
    @JvmStatic
    fun getBreakStrategy(instance: ReactTextView): Int =
        instance.breakStrategy

    @JvmStatic
    fun getBreakStrategy(reactEditText: ReactEditText): Int = reactEditText.breakStrategy

    /**
     * BlendModeColorFilter and BlendMode exist only from API 29.
     */
    @JvmStatic
    fun createBlendModeColorFilter(color: Int, blendMode: BlendMode): BlendModeColorFilter =
        BlendModeColorFilter(color, blendMode)

    @JvmStatic
    fun getTextCursorDrawable(reactEditText: ReactEditText): Drawable? =
        reactEditText.textCursorDrawable

    /**
     * FingerprintManager and its CryptoObject exist from API 23. The three overloads differ only
     * in which crypto primitive the object wraps.
     */
    @JvmStatic
    fun createCryptoObject(signature: Signature): FingerprintManager.CryptoObject =
        FingerprintManager.CryptoObject(signature)

    @JvmStatic
    fun createCryptoObject(cipher: Cipher): FingerprintManager.CryptoObject =
        FingerprintManager.CryptoObject(cipher)

    @JvmStatic
    fun createCryptoObject(mac: Mac): FingerprintManager.CryptoObject =
        FingerprintManager.CryptoObject(mac)

    /**
     * This is the android.media ExifInterface. Its FileDescriptor and InputStream constructors
     * exist from API 24 and throw IOException when the data cannot be read.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun createExifInterface(fileDescriptor: FileDescriptor): ExifInterface =
        ExifInterface(fileDescriptor)

    @JvmStatic
    @Throws(IOException::class)
    fun createExifInterface(inputStream: InputStream): ExifInterface =
        ExifInterface(inputStream)

    /**
     * The suppression lets this code reach SnackbarBaseLayout, whose visibility is limited to the
     * material library. The platform returns null when the view is not attached to a window.
     */
    @JvmStatic
    @Suppress("INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")
    fun getRootWindowInsets(instance: BaseTransientBottomBar.SnackbarBaseLayout): WindowInsets? =
        instance.rootWindowInsets

    /**
     * A null file is passed through, meaning the file is not known. java.nio.file exists on
     * Android from API 26.
     */
    @JvmStatic
    fun createFileSystemException(file: String?): FileSystemException {
        return FileSystemException(file)
    }

    @JvmStatic
    fun m() {}

    /**
     * The option exists from API 26. It affects only decode calls made with these options after it
     * is set.
     */
    @JvmStatic
    fun setInPreferredColorSpace(o: BitmapFactory.Options, colorSpace: ColorSpace?) {
        o.inPreferredColorSpace = colorSpace
    }

    /**
     * TextView.setHyphenationFrequency exists from API 23.
     */
    @JvmStatic
    fun setHyphenationFrequency(
        instance: ReactTextView,
        hyphenationFrequency: Int
    ) =
        instance.setHyphenationFrequency(hyphenationFrequency)

    @JvmStatic
    fun setBreakStrategy(instance: ReactEditText, breakStrategy: Int) {
        instance.breakStrategy = breakStrategy
    }

    /**
     * TextView.setTextCursorDrawable exists from API 29.
     */
    @JvmStatic
    fun setTextCursorDrawable(instance: ReactEditText, drawable: Drawable?) {
        instance.setTextCursorDrawable(drawable)
    }

    /**
     * Available from API 23. The callback is used for the insertion action mode, the toolbar shown
     * at a cursor with no selection.
     */
    @JvmStatic
    fun setCustomInsertionActionModeCallback(
        instance: ReactEditText,
        actionModeCallback: ActionMode.Callback?
    ) = instance.setCustomInsertionActionModeCallback(actionModeCallback)

    /**
     * The spread operator copies the array into the vararg call. Autofill hints exist from API 26.
     */
    @JvmStatic
    fun setAutofillHints(instance: ReactEditText, hints: Array<String>) =
        instance.setAutofillHints(*hints)

    /**
     * View.setForeground exists from API 23. Before that level only FrameLayout had it.
     */
    @JvmStatic
    fun setForeground(instance: ReactViewGroup, foreground: Drawable?) {
        instance.foreground = foreground
    }

    /**
     * Keyboard navigation clusters exist from API 26.
     */
    @JvmStatic
    fun setKeyboardNavigationCluster(
        instance: AppBarLayout,
        value: Boolean
    ) {
        instance.isKeyboardNavigationCluster = value
    }

    /**
     * TextView.getJustificationMode exists from API 26.
     */
    @JvmStatic
    fun getJustificationMode(instance: ReactTextView): Int =
        instance.justificationMode

    @JvmStatic
    fun getJustificationMode(instance: ReactEditText): Int =
        instance.justificationMode

    @JvmStatic
    fun `m$1`() {}

    @JvmStatic
    fun setBreakStrategy(instance: ReactTextView, breakStrategy: Int) =
        instance.setBreakStrategy(breakStrategy)

    @JvmStatic
    fun setJustificationMode(instance: ReactEditText, mode: Int) {
        instance.justificationMode = mode
    }

    @JvmStatic
    fun `m$2`() {}

    @JvmStatic
    fun setJustificationMode(instance: ReactTextView, justificationMode: Int) =
        instance.setJustificationMode(justificationMode)

    /**
     * Autofill importance exists from API 26.
     */
    @JvmStatic
    fun setImportantForAutofill(
        instance: ReactEditText,
        importantForAutofill: Int
    ) {
        instance.importantForAutofill = importantForAutofill
    }

    @JvmStatic
    fun `m$3`() {}

    /**
     * The int overload of setFocusable exists from API 26. It takes View.FOCUSABLE, NOT_FOCUSABLE
     * or FOCUSABLE_AUTO.
     */
    @JvmStatic
    fun setFocusable(instance: ReactTextView, focusable: Int) =
        instance.setFocusable(focusable)
}
