// Stand-in for the camera library's wrapper over a camera's characteristics.
package cameracharacteristics;

import android.hardware.camera2.CameraCharacteristics;

public final class CharacteristicsCompat {
    private final CameraCharacteristics characteristics;

    public CharacteristicsCompat(CameraCharacteristics characteristics) {
        this.characteristics = characteristics;
    }

    public <T> T query(CameraCharacteristics.Key<T> key) {
        return characteristics.get(key);
    }
}
