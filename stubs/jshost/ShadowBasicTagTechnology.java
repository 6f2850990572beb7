package jshost;

import org.robolectric.annotation.Implements;

/**
 * Part of the Android host set-up: switches off Robolectric's own fake of tag connections, so
 * that NfcA calls reach the tag's service (the lock STAND-IN).
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class ShadowBasicTagTechnology {}
