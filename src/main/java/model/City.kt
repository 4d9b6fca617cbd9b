/*
 * City with its coordinates and an optional time zone string.
 */
package model

data class City(val id: Int, val name: String, val latitude: Double, val longitude: Double, val timeZone: String?)
