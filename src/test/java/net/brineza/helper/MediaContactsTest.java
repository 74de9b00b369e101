/*
 * Drives the static media and contacts helpers of NativeUtils inside a Robolectric activity and
 * checks what they report to the native side through the harness's recorded calls. Camera, gallery
 * and contacts requests first ask for a runtime permission, and answerPermissionRequest plays
 * Android's reply, so a test calls the helper, answers, then reads the callback. Content queries
 * are served by TableProvider tables registered per authority, and image bytes come from streams
 * registered on the shadow content resolver. The last tests use reflection to replace a
 * FileProvider path strategy in its static cache and to call the private keychain methods.
 */
package net.brineza.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import net.brineza.AppHarness;
import net.brineza.TableProvider;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MediaContactsTest extends AppHarness {
    /**
     * Key under which the phone and email rows are registered; it matches the first contact's id,
     * and the second contact gets no such rows.
     */
    private static final String[] ID = {"1"};

    /**
     * Grants on the application's shadow, which is what later permission checks read; no request
     * dialog is involved.
     */
    private void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Android's answer to the batched permission request, after the user's choice. */
    private void answerPermissionRequest(String permission, boolean granted) {
        // Lets the posted request run so the shadow records it; the assertion fails if the
        // requested permissions do not include this one.
        idleFor(100);
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions).contains(permission));
        // The grant comes first, so any check of the permission made while the result is handled
        // agrees with the result delivered.
        if (granted)
            grant(permission);
        // Delivers one permission with a matching grant array, then idles so work the listener
        // posts also runs.
        activity.onRequestPermissionsResult(235, new String[] {permission},
                new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    @Test
    public void cameraPictureAsksForPermissionThenReportsTheFile() {
        // The camera permission is not held yet, so no activity starts and only a request is
        // pending.
        NativeUtils.startCameraPicture(30);
        assertNull(shadowOf(activity).getNextStartedActivity());
        answerPermissionRequest(Manifest.permission.CAMERA, true);

        // After the grant the capture intent is started, with an output content URI from the app's
        // FileProvider whose file name starts with JPEG_.
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.toString().startsWith("content://net.brineza.fileprovider/files/JPEG_"));
        // RESULT_OK with no data is enough: the image is expected in the output file chosen before
        // the camera started.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // The path is read from the call itself because the generated file name differs on each
        // run.
        String path = (String) lastCall("cameraImageCallback").get(2);
        assertEquals(Arrays.asList(30L, true, path), lastCall("cameraImageCallback"));
        // The reported string is a URI, and its path part must name a file that exists once the
        // result is handled.
        assertTrue(new File(Uri.parse(path).getPath()).exists());

        // The permission is now held, so the second request starts the camera at once; a cancelled
        // result reports false with an empty path.
        NativeUtils.startCameraPicture(31);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(31L, false, ""), lastCall("cameraImageCallback"));
        // One callback per request, and none while the permission was being asked for.
        assertEquals(2, host.NativeHost.calls("cameraImageCallback").size());
    }

    @Test
    public void galleryPhotosAfterPermissionWithTheirThumbnails() {
        // Without the permission the fetch returns an empty array at once and asks; the grant is
        // then reported through photosPermissionGranted with the same request id, not by returning
        // photos.
        assertEquals(0, NativeUtils.fetchGalleryPhotos(32).length);
        answerPermissionRequest(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        assertEquals(32L, lastCall("photosPermissionGranted").get(0));

        // Images with ids 1 and 2; thumbnails exist for id 2 and for id 9, which has no image, so
        // thumbnails are joined by image id and the stray one is dropped.
        TableProvider.register(MediaStore.AUTHORITY)
                .put(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                        new Object[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID},
                        new Object[] {"/sdcard/a.jpg", "1"}, new Object[] {"/sdcard/b.jpg", "2"})
                .put(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null,
                        new Object[] {MediaStore.Images.Thumbnails.DATA, MediaStore.Images.Thumbnails.IMAGE_ID},
                        new Object[] {"/sdcard/thumbs/b.jpg", "2"}, new Object[] {"/sdcard/thumbs/x.jpg", "9"});
        NativeUtils.Photo[] photos = NativeUtils.fetchGalleryPhotos(33);
        assertEquals(2, photos.length);
        for (NativeUtils.Photo photo : photos) {
            // Order is not asserted, so each photo is checked by its id; id 1 has no thumbnail row
            // and gets null.
            assertEquals(photo.id.equals("1") ? "/sdcard/a.jpg" : "/sdcard/b.jpg", photo.photo);
            assertEquals(photo.id.equals("1") ? null : "/sdcard/thumbs/b.jpg", photo.photoThumbnail);
        }
    }

    @Test
    public void photoUriBecomesARotatedJpegFile() throws Exception {
        // The orientation column is queried on this URI, and the stream registered under the same
        // URI is a 40 by 20 PNG.
        Uri uri = Uri.parse("content://media/external/images/media/5");
        TableProvider.register(MediaStore.AUTHORITY).put(uri, null,
                new Object[] {MediaStore.Images.ImageColumns.ORIENTATION}, new Object[] {90});
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, image);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image.toByteArray()));

        // A URI with no row gives -1 rather than an error.
        assertEquals(90, NativeUtils.getImageOrientation(uri));
        assertEquals(-1, NativeUtils.getImageOrientation(Uri.parse("content://media/external/images/media/6")));
        String path = new File(activity.getCacheDir(), "photo.jpg").getPath();
        // The image is written as JPEG to the given path, which is returned; the 90 degree
        // orientation swaps the sides, so 40 wide by 20 high becomes 20 by 40.
        assertEquals(path, NativeUtils.resolvePhotoUri(uri, path));
        // Only the header is decoded, to read the stored size without loading pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        assertEquals(20, bounds.outWidth);
        assertEquals(40, bounds.outHeight);
        // A URI without a content scheme yields an empty string instead of a path.
        assertEquals("", NativeUtils.resolvePhotoUri(Uri.parse("file.jpg"), path));
        // As on a device, data that is no image decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Uri notAnImage = Uri.parse("content://media/external/images/media/6");
        shadowOf(activity.getContentResolver()).registerInputStream(notAnImage, new ByteArrayInputStream("text".getBytes(StandardCharsets.UTF_8)));
        // A stream that fails to decode also yields the empty string, not the path.
        assertEquals("", NativeUtils.resolvePhotoUri(notAnImage, path));
    }

    @Test
    public void contactsWithAndWithoutDetails() {
        // Granted up front so getContacts reads at once instead of requesting.
        grant(Manifest.permission.READ_CONTACTS);
        // Two contacts, the second without a phone; a custom phone type carries its own label, and
        // organization and postal rows share the data table, keyed by contact id and MIME item
        // type.
        TableProvider.register(ContactsContract.AUTHORITY)
                .put(ContactsContract.Contacts.CONTENT_URI, null,
                        new Object[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER},
                        new Object[] {1, "Ann", 1}, new Object[] {2, "Bob", 0})
                .put(Phone.CONTENT_URI, ID, new Object[] {Phone.NUMBER, Phone.TYPE, Phone.LABEL},
                        new Object[] {"+43 1", Phone.TYPE_MOBILE, null}, new Object[] {"+43 2", Phone.TYPE_CUSTOM, "Boat"})
                .put(Email.CONTENT_URI, ID, new Object[] {Email.DATA, Email.TYPE}, new Object[] {"ann@example.org", Email.TYPE_HOME})
                .put(ContactsContract.Data.CONTENT_URI, new String[] {"1", Organization.CONTENT_ITEM_TYPE},
                        new Object[] {Organization.COMPANY}, new Object[] {"Brineza"})
                .put(ContactsContract.Data.CONTENT_URI, new String[] {"1", StructuredPostal.CONTENT_ITEM_TYPE},
                        new Object[] {StructuredPostal.COUNTRY, StructuredPostal.REGION, StructuredPostal.CITY, StructuredPostal.STREET, StructuredPostal.POSTCODE},
                        new Object[] {"Austria", "Vienna", "Wien", "Ring 1", "1010"});

        // true asks for every detail; the first argument is the request id.
        NativeUtils.Contact[] contacts = NativeUtils.getContacts(34, true);
        assertEquals(2, contacts.length);
        NativeUtils.Contact ann = contacts[0];
        assertEquals("Ann", ann.name);
        assertArrayEquals(new String[] {"+43 1", "+43 2"}, ann.phoneNumbers);
        // A standard type is reported as its label text, Mobile, and a custom type as its stored
        // label.
        assertArrayEquals(new String[] {"Mobile", "Boat"}, ann.phoneNumberTypes);
        assertArrayEquals(new String[] {"ann@example.org"}, ann.emailAddresses);
        assertEquals("Brineza", ann.company);
        assertEquals("Ring 1", ann.addresses[0].street);
        assertEquals("1010", ann.addresses[0].zip);
        assertEquals("Bob", contacts[1].name);
        // A contact with no postal rows gets an empty addresses array, not null.
        assertEquals(0, contacts[1].addresses.length);

        // With false only the first number goes into phoneNumber and the arrays stay empty, yet
        // the address is still read.
        ann = NativeUtils.getContacts(34, false)[0];
        assertEquals("+43 1", ann.phoneNumber);
        assertEquals(0, ann.phoneNumbers.length);
        assertEquals(0, ann.emailAddresses.length);
        assertEquals(1, ann.addresses.length);
    }

    @Test
    public void contactsPermissionMissingFromTheManifestOrDenied() {
        // The package info is edited in place, which is what Utils.hasPermissionInManifest reads;
        // the original array is kept to restore it.
        android.content.pm.PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        String[] requested = info.requestedPermissions;
        info.requestedPermissions = new String[0];
        assertFalse(Utils.hasPermissionInManifest(Manifest.permission.READ_CONTACTS));
        // A permission absent from the manifest gives no contacts and no request at all.
        assertEquals(0, NativeUtils.getContacts(35, true).length);
        idleFor(100);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        info.requestedPermissions = requested;

        // Back in the manifest but not granted: an empty result and a request, which is then
        // denied.
        assertEquals(0, NativeUtils.getContacts(36, true).length);
        answerPermissionRequest(Manifest.permission.READ_CONTACTS, false);
        // The listener removed itself: a later result reaches no one.
        grant(Manifest.permission.READ_CONTACTS);
        // An empty result under the same code after the grant; no contactsPermissionGranted may
        // follow.
        activity.onRequestPermissionsResult(235, new String[0], new int[0]);
        idle();
        assertTrue(host.NativeHost.calls("contactsPermissionGranted").isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void storeContactsOpensTheImportScreenWithUtf8VCards() throws Exception {
        // The non-ASCII letters make the file comparison show that the text was written as UTF-8.
        String vcard = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Zoë Müller\r\nEND:VCARD\r\n";
        // true means the import screen was started with the vCard written to contacts.vcf in the
        // cache dir and shared through the provider's cache path.
        assertTrue(NativeUtils.storeContacts(37, vcard));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("text/vcard", intent.getType());
        assertEquals(Uri.parse("content://net.brineza.fileprovider/cache/contacts.vcf"), intent.getData());
        File file = new File(activity.getCacheDir(), "contacts.vcf");
        assertEquals(vcard, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Even a cancelled import reports storeContactsFinished with the request id.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertEquals(37L, lastCall("storeContactsFinished").get(0));

        // A provider whose paths hold no cache path: nothing is started.
        Class<?> strategyType = Class.forName("android.support.v4.content.FileProvider$SimplePathStrategy");
        // SimplePathStrategy is not public in the support library, so its constructor and addRoot
        // are opened by reflection to build a strategy with only a files root.
        Constructor<?> constructor = strategyType.getDeclaredConstructor(String.class);
        constructor.setAccessible(true);
        Object filesOnly = constructor.newInstance("net.brineza.fileprovider");
        Method addRoot = strategyType.getDeclaredMethod("addRoot", String.class, File.class);
        addRoot.setAccessible(true);
        addRoot.invoke(filesOnly, "files", activity.getFilesDir());
        // FileProvider keeps one strategy per authority in the static sCache map; with this entry
        // the cache file has no matching root, so no content URI can be made and storeContacts
        // returns false.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<String, Object>) cache.get(null)).put("net.brineza.fileprovider", filesOnly);
        assertFalse(NativeUtils.storeContacts(38, vcard));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Finds the private static NativeUtils method taking one String per argument, so the number of
     * arguments picks the method, and calls it without an instance.
     */
    private static Object keychain(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        Arrays.fill(types, String.class);
        Method method = NativeUtils.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void keychainKeepsValuesEncrypted() throws Exception {
        keychain("setKeychainValue", "token", "s3cr3t");
        // A new instance, as after a restart, reads the value back.
        setStatic(NativeUtils.class, "m_prefEnc", null);
        assertEquals("s3cr3t", keychain("getKeychainValue", "token"));
        // The value is stored under its key in the default shared preferences, but not as plain
        // text.
        Map<String, ?> stored = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getAll();
        assertTrue(stored.containsKey("token"));
        assertFalse(stored.toString().contains("s3cr3t"));
        keychain("clearKeychainValue", "token");
        // A cleared key reads back as an empty string, not null.
        assertEquals("", keychain("getKeychainValue", "token"));
    }
}
