package ixnolor.muammar.murottal.muammar.za.ixnolor;

/**
 * Told when a photo of the gallery grid is tapped.
 */
public interface PhotoSelectListener {
    /**
     * @param position Adapter position of the photo, or -1 (RecyclerView.NO_POSITION) during a
     *                 layout change.
     */
    void openPhotoDetail(int position);
}
