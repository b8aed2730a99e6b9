/*
 * Converts a Baidu BDLocation into a plain value with coordinates and address parts.
 */
package com.valmetia.gaochi.model

import com.baidu.location.BDLocation

data class Location(val lat: Double, val lng: Double, val address: String, val province: String, val city: String) {
    companion object {
        /**
         * Copies the five BDLocation fields in constructor order, with latitude going to lat and
         * longitude to lng.
         */
        fun from(bdLocation: BDLocation): Location {
            val latitude = bdLocation.latitude
            val longitude = bdLocation.longitude
            val addrStr = bdLocation.addrStr
            val province = bdLocation.province
            val city = bdLocation.city
            return Location(latitude, longitude, addrStr, province, city)
        }
    }
}
