/*
 * Department details parcelled through SerialParcelable, which serializes the whole object graph,
 * so every nested type here is Serializable as well. Each parcelable class declares a companion
 * named CREATOR, which Kotlin exposes as the static field that Android looks up when reading a
 * parcel.
 */
package model

import android.os.Parcelable
import java.io.Serializable
import models.SerialParcelable

class Department(
    val id: Int,
    val title: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val workTime: List<String>,
    val description: String,
    val infoTags: List<InfoTag>,
    val contacts: Contacts,
    val legalInfo: DepartmentLegalInfo?
) : SerialParcelable() {
    class InfoTag(val id: Int, val title: String) : Serializable
    class Contacts(val phone: String?) : Serializable

    class DepartmentLegalInfo(val title: String, val primaryInfo: String, val secondaryInfo: String, val additionalInfo: String) : SerialParcelable() {
        companion object CREATOR : Parcelable.Creator<DepartmentLegalInfo> by SerialParcelable.Creator({ arrayOfNulls(it) })
    }

    companion object CREATOR : Parcelable.Creator<Department> by SerialParcelable.Creator({ arrayOfNulls(it) })
}
