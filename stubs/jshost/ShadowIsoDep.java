package jshost;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implements;

/** Switches off Robolectric's fake of IsoDep (see ShadowBasicTagTechnology). */
@Implements(IsoDep.class)
public class ShadowIsoDep {}
