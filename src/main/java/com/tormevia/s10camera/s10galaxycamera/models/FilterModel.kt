package com.tormevia.s10camera.s10galaxycamera.models

/**
 * One entry of the filter list: its name, the raw fragment part of the filter and the thumbnail
 * path under assets.
 */
class FilterModel(val filterName: String, val filterRes: Int, val filterThumb: String)
