// Stand-in for Android's native GL binding class, which has no native side under Robolectric;
// nothing here calls it (the device stand-in hands the renderer its own GL10).
package com.google.android.gles_jni;

public class GLImpl {
}
