package ru.obterel.android.feature.burger.departments.list.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import model.Department
import ru.obterel.android.R

class DepartmentsListAdapter(private val listener: Listener) : ListAdapter<Department, DepartmentsListAdapter.Holder>(DiffCallback) {

    interface Listener {
        fun onPhoneClick(phone: String)
        fun onAddressClick(address: String, latitude: Double, longitude: Double)
        fun onLegalInfoClick(info: Department.DepartmentLegalInfo)
        fun onDepartmentClick(department: Department)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private object DiffCallback : DiffUtil.ItemCallback<Department>() {
        /**
         * Rows match by id, but contents count as unchanged only for the same instance, so any
         * freshly parsed list rebinds every row.
         */
        override fun areItemsTheSame(old: Department, new: Department) = old.id == new.id
        override fun areContentsTheSame(old: Department, new: Department) = old === new
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_department, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val department = getItem(position)
        // Sets visibility and replaces the click listener on every bind, so a recycled holder
        // never keeps the previous department's callback. requireViewById throws if the layout
        // lacks the id.
        fun row(id: Int, shown: Boolean, onClick: () -> Unit) = holder.itemView.requireViewById<TextView>(id).apply {
            isVisible = shown
            setOnClickListener { onClick() }
        }
        row(R.id.title, true) { listener.onDepartmentClick(department) }.text = department.title
        row(R.id.address, true) { listener.onAddressClick(department.address, department.latitude, department.longitude) }.text = department.address
        val phone = department.contacts.phone
        // Rows for an absent phone or legal info are hidden, and a null phone also clears text
        // left from a recycled row.
        row(R.id.phone, phone != null) { phone?.let(listener::onPhoneClick) }.text = phone
        row(R.id.legalInfo, department.legalInfo != null) { department.legalInfo?.let(listener::onLegalInfoClick) }
    }
}
