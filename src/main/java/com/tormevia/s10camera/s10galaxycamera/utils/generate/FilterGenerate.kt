/*
 * Builds the fixed catalogue of camera filters, each pairing a label with a raw resource id and an
 * asset path for its thumbnail.
 */
package com.tormevia.s10camera.s10galaxycamera.utils.generate

import com.tormevia.s10camera.s10galaxycamera.R
import com.tormevia.s10camera.s10galaxycamera.models.FilterModel

object FilterGenerate {
    /**
     * The getter has no backing field, so every read constructs a new list of eleven FilterModel
     * objects. Callers may change what they get without affecting other readers, but repeated
     * reads in a loop repeat the allocation.
     */
    val listFilter: ArrayList<FilterModel>
        get() {
            // Order is the insertion order below, so position 0 is always Normal and position 10
            // is Orchid.
            val list = ArrayList<FilterModel>()

            // Thumbnail paths are relative to assets, and their two-digit suffix equals the
            // entry's list position; for example, Lily at index 2 uses thumb_filter_02.jpg. The
            // raw resources follow the same numbering, except the first, which has no suffix.
            list.add(
                FilterModel(
                    "Normal",
                    R.raw.camera_fragment_filter,
                    "thumb/thumb_filter_00.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Sunflower",
                    R.raw.camera_fragment_filter_01,
                    "thumb/thumb_filter_01.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Lily",
                    R.raw.camera_fragment_filter_02,
                    "thumb/thumb_filter_02.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Rose",
                    R.raw.camera_fragment_filter_03,
                    "thumb/thumb_filter_03.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Daisy",
                    R.raw.camera_fragment_filter_04,
                    "thumb/thumb_filter_04.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Iris",
                    R.raw.camera_fragment_filter_05,
                    "thumb/thumb_filter_05.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Poppy",
                    R.raw.camera_fragment_filter_06,
                    "thumb/thumb_filter_06.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Pansy",
                    R.raw.camera_fragment_filter_07,
                    "thumb/thumb_filter_07.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Tulip",
                    R.raw.camera_fragment_filter_08,
                    "thumb/thumb_filter_08.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Jasmine",
                    R.raw.camera_fragment_filter_09,
                    "thumb/thumb_filter_09.jpg"
                )
            )
            list.add(
                FilterModel(
                    "Orchid",
                    R.raw.camera_fragment_filter_10,
                    "thumb/thumb_filter_10.jpg"
                )
            )

            return list
        }
}
