/*
 * Shows a picker grid of recent gallery images with a camera tile first, working inside whatever
 * bottom sheet the caller provides. Gallery access is checked when the picker opens; once granted,
 * a background MediaStore query fills the image list and the grid redraws from it. The camera path
 * creates an empty MediaStore entry, keeps its URI in saveable state while the system camera runs,
 * and either reports it or deletes it when the result arrives. Selection lives in a snapshot list
 * that the header's confirm button and the grid cells both read, so toggles redraw the count and
 * the markers together.
 */
package com.lorvoro.nook_client.ui.components

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.lorvoro.nook_client.R
import com.lorvoro.nook_client.baselib.utils.LogUtil
import com.lorvoro.nook_client.ui.theme.ColorPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val IMAGE_PICKER_TAG = "ImagePickerSheet"

/** Newest images listed in the grid; older ones are not loaded. */
private const val IMAGE_PICKER_QUERY_LIMIT = 500

/**
 * Also sets the grid width in cells, so with the camera tile first the top row holds the camera
 * plus three images.
 */
private const val IMAGE_PICKER_COLUMNS = 4

/**
 * Gallery picker shown inside the caller's bottom sheet: a camera tile followed by the newest
 * gallery images, four per row.
 *
 * - [singleSelect] true: tapping an image reports it through [onConfirmSingle] and then calls
 *   [onDismiss].
 * - [singleSelect] false: taps toggle a selection of at most [maxSelection] images, every change is
 *   reported through [onSelectedChange], and the confirm button hands the list to [onConfirmMulti].
 *
 * A photo taken with the camera tile is always reported through [onConfirmSingle]. The close
 * button calls [onDismiss]. Gallery and camera access are explained in a dialog before the system
 * permission prompt; declining the gallery explanation closes the picker.
 */
@Composable
fun ImagePickerSheet(
    onDismiss: () -> Unit,
    onConfirmSingle: (Uri) -> Unit,
    onSelectedChange: (List<Uri>) -> Unit = {},
    onConfirmMulti: (List<Uri>) -> Unit = {},
    singleSelect: Boolean = false,
    maxSelection: Int = 9,
) {
    val context = LocalContext.current
    val galleryPermission = remember { galleryReadPermission() }
    // Read once per composition lifetime; from then on only the gallery permission result changes
    // it, and that change reruns the LaunchedEffect below.
    var hasGalleryPermission by remember { mutableStateOf(context.isGranted(galleryPermission)) }
    // The explanation dialog opens only if access was missing when the picker first composed.
    var showGalleryDialog by remember { mutableStateOf(!hasGalleryPermission) }
    var showCameraDialog by remember { mutableStateOf(false) }
    var images by remember { mutableStateOf<List<Uri>>(emptyList()) }
    val selectedUris = remember { mutableStateListOf<Uri>() }
    // The MediaStore entry the camera writes into; removed again if the capture is cancelled.
    var pendingCaptureUri by rememberSaveable { mutableStateOf<Uri?>(null) }

    val galleryPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        hasGalleryPermission = granted
        // Refusing gallery access closes the whole picker, because without it the grid has nothing
        // to show.
        if (!granted) onDismiss()
    }
    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { saved ->
        val uri = pendingCaptureUri
        // Cleared before anything else so a later capture never sees this entry, whatever the
        // outcome.
        pendingCaptureUri = null
        // The URI is kept in rememberSaveable so it survives recreation while the camera app is in
        // front; if it is still lost, the result is dropped.
        if (uri == null) return@rememberLauncherForActivityResult
        if (saved) {
            // Reported as a single pick even in multi-select mode; the photo is not added to
            // selectedUris.
            onConfirmSingle(uri)
        } else {
            // A cancelled capture leaves an empty MediaStore row, so it is removed; runCatching
            // keeps a failed delete from crashing the callback.
            runCatching { context.contentResolver.delete(uri, null, null) }
        }
    }
    val launchCamera = {
        val uri = createCaptureUri(context)
        if (uri != null) {
            // Stored before launching so the result callback can find the entry the camera wrote
            // into.
            pendingCaptureUri = uri
            takePictureLauncher.launch(uri)
        } else {
            LogUtil.e(IMAGE_PICKER_TAG, "could not create a MediaStore entry for the photo")
        }
    }
    // Denial is ignored here: the picker stays open and the camera tile can be tapped again.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) launchCamera()
    }

    // Reloads whenever access is granted, so the grid fills right after the permission prompt.
    LaunchedEffect(hasGalleryPermission) {
        if (hasGalleryPermission) {
            // Runs the ContentResolver query on the IO dispatcher and replaces the whole list, so
            // the grid never shows a partial reload.
            images = withContext(Dispatchers.IO) { queryRecentImages(context) }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 320.dp)
            .padding(horizontal = 12.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) {
                ImagePickerSheetSingletons.closeIcon()
            }
            Text(
                text = stringResource(R.string.image_picker_album_recent),
                modifier = Modifier.weight(1f),
                color = ColorPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            // Only multi-select needs a confirm; it is disabled while nothing is chosen, and its
            // label shows the count, e.g. 3 selected gives the count-3 string.
            if (!singleSelect) {
                TextButton(
                    onClick = { onConfirmMulti(selectedUris.toList()) },
                    enabled = selectedUris.isNotEmpty(),
                ) {
                    Text(
                        text = stringResource(R.string.image_picker_confirm_with_count, selectedUris.size),
                        color = if (selectedUris.isNotEmpty()) ColorPalette.theme else ColorPalette.textAuxiliary,
                        fontSize = 15.sp,
                    )
                }
            } else {
                // Takes the place of the confirm button, matching the 48 dp close button so the
                // title keeps the same row layout.
                Spacer(Modifier.width(48.dp))
            }
        }
        // Widened to List<Any?> to match the lookup helpers below; it is still the same list of
        // image URIs.
        val items: List<Any?> = images
        // Built from the current images and selection state; it is invoked once per image index
        // inside the grid.
        val itemContent = ImagePickerItemContent(
            items = items,
            selectedUris = selectedUris,
            singleSelect = singleSelect,
            onImageSelected = onConfirmSingle,
            onDismiss = onDismiss,
            maxSelection = maxSelection,
            onImagesSelected = onSelectedChange,
        )
        // weight with fill = false lets the grid take up to the height left in the column but
        // shrink when there are few images.
        LazyVerticalGrid(
            columns = GridCells.Fixed(IMAGE_PICKER_COLUMNS),
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f, fill = false),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // The camera tile is a separate first item with a fixed key, so image index 0 sits in
            // grid position 1.
            item(key = "camera") {
                CameraTile(
                    onClick = {
                        if (context.isGranted(Manifest.permission.CAMERA)) {
                            launchCamera()
                        } else {
                            showCameraDialog = true
                        }
                    }
                )
            }
            // Keys come from the URI strings, which are unique per MediaStore id, so cells keep
            // their state when the list reloads; each image spans one cell.
            items(
                count = items.size,
                key = ImagePickerKeyLookup({ _, item -> item.toString() }, items),
                span = ImagePickerSpanLookup({ _, _, _ -> GridItemSpan(1) }, items),
                contentType = ImagePickerItemLookup(items),
            ) { index ->
                itemContent(this, index)
            }
        }
        Spacer(Modifier.height(12.dp))
    }

    // Every way out of the gallery explanation except confirm also closes the picker, the same as
    // refusing the system prompt.
    TitleContentDialog(
        visible = showGalleryDialog,
        onDismissRequest = {
            showGalleryDialog = false
            onDismiss()
        },
        title = stringResource(R.string.permission_dialog_title_gallery_read),
        confirmText = stringResource(R.string.common_dialog_confirm),
        dismissText = stringResource(R.string.common_dialog_cancel),
        onConfirm = {
            showGalleryDialog = false
            galleryPermissionLauncher.launch(galleryPermission)
        },
        onDismissClick = {
            showGalleryDialog = false
            onDismiss()
        },
        // Confirm only hides the explanation; it must not count as declining it.
        dismissAfterConfirm = false,
        content = ImagePickerSheetSingletons.galleryReadPermissionContent,
    )
    // Declining the camera explanation only hides it; the gallery grid stays usable.
    TitleContentDialog(
        visible = showCameraDialog,
        onDismissRequest = { showCameraDialog = false },
        title = stringResource(R.string.permission_dialog_title_camera),
        confirmText = stringResource(R.string.common_dialog_confirm),
        dismissText = stringResource(R.string.common_dialog_cancel),
        onConfirm = {
            showCameraDialog = false
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        },
        onDismissClick = { showCameraDialog = false },
        content = ImagePickerSheetSingletons.cameraPermissionContent,
    )
}

/**
 * One square gallery cell: the image cropped to fill, dimmed while selected, with a round marker
 * in the top-right corner that is filled and ticked when selected.
 */
@Composable
fun GalleryThumbnail(
    uri: Uri,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
) {
    // Children are drawn in order, so the dimming layer sits over the image and the marker sits
    // over both.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(ColorPalette.surfaceGrayF5F5F5)
    ) {
        AsyncImage(
            model = uri,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        if (isSelected) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.3f))
            )
        }
        // A 20 dp circle inset 6 dp from the corner; the white border keeps it visible on both
        // light and dark images.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(20.dp)
                .clip(CircleShape)
                .background(if (isSelected) ColorPalette.theme else Color.Black.copy(alpha = 0.2f))
                .border(1.5.dp, Color.White, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (isSelected) {
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

@Composable
private fun CameraTile(onClick: () -> Unit) {
    // aspectRatio(1f) makes the tile as tall as its cell is wide, so it lines up with the square
    // image cells; clickable comes after clip, so the ripple stays inside the rounded corners.
    Column(
        modifier = Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(4.dp))
            .background(ColorPalette.surfaceGrayF5F5F5)
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            painter = painterResource(R.drawable.ic_camera),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = ColorPalette.textPrimary,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = stringResource(R.string.image_picker_take_photo),
            color = ColorPalette.textPrimary,
            fontSize = 12.sp,
        )
    }
}

/** READ_MEDIA_IMAGES from Android 13, READ_EXTERNAL_STORAGE before. */
private fun galleryReadPermission(): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.READ_MEDIA_IMAGES
    } else {
        Manifest.permission.READ_EXTERNAL_STORAGE
    }

/**
 * Checked fresh on each call rather than cached, so a permission granted in system settings is
 * seen on the next tap.
 */
private fun Context.isGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

/**
 * Content URIs of the newest gallery images, newest first. A failed query gives an empty list.
 */
private fun queryRecentImages(context: Context): List<Uri> {
    val result = mutableListOf<Uri>()
    val collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    // Only the _ID column is read; the content URI is built from it, so no file paths are needed.
    val projection = arrayOf(MediaStore.Images.Media._ID)
    val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"
    try {
        // A null cursor skips the loop and returns an empty list; use closes the cursor even if
        // reading throws.
        context.contentResolver.query(collection, projection, null, null, sortOrder)?.use { cursor ->
            val idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            // Stops once the cap is reached, e.g. a gallery of 1,200 images yields the newest 500.
            while (cursor.moveToNext() && result.size < IMAGE_PICKER_QUERY_LIMIT) {
                result.add(ContentUris.withAppendedId(collection, cursor.getLong(idColumn)))
            }
        }
    } catch (e: Exception) {
        // An exception thrown partway through keeps the URIs already added, so the list may be
        // shorter than the gallery.
        LogUtil.e(IMAGE_PICKER_TAG, "querying gallery images failed", e)
    }
    return result
}

/**
 * A new, empty MediaStore image entry for the camera to write into, or null if none could be
 * created.
 */
private fun createCaptureUri(context: Context): Uri? {
    val values = ContentValues().apply {
        // The current time in milliseconds keeps names apart between captures; MIME_TYPE marks the
        // entry as a JPEG for MediaStore.
        put(MediaStore.Images.Media.DISPLAY_NAME, "nook_${System.currentTimeMillis()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
    }
    // Both a null from insert and a thrown exception end up as null, which launchCamera logs
    // instead of launching.
    return runCatching {
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
    }.getOrNull()
}
