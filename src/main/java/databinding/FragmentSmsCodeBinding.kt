package databinding

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import ru.obterel.android.R

class FragmentSmsCodeBinding private constructor(val root: View) {
    val loading = FragmentAuthCartBinding.Layout(root.requireViewById(R.id.loading))
    val editCode1: EditText = root.requireViewById(R.id.editCode1)
    val editCode2: EditText = root.requireViewById(R.id.editCode2)
    val editCode3: EditText = root.requireViewById(R.id.editCode3)
    val editCode4: EditText = root.requireViewById(R.id.editCode4)
    val smsCodeErrorLabel: TextView = root.requireViewById(R.id.smsCodeErrorLabel)
    val smsCodeBoldLabel: TextView = root.requireViewById(R.id.smsCodeBoldLabel)
    val smsCodeLabel: TextView = root.requireViewById(R.id.smsCodeLabel)
    val groupTilCode: View = root.requireViewById(R.id.groupTilCode)
    val repeat: TextView = root.requireViewById(R.id.repeat)
    val repeatTimer: TextView = root.requireViewById(R.id.repeatTimer)
    val imgHeader: View = root.requireViewById(R.id.imgHeader)
    val groupSmsCode: View = root.requireViewById(R.id.groupSmsCode)
    val image: ImageView = root.requireViewById(R.id.image)
    val imageSubtitle: TextView = root.requireViewById(R.id.imageSubtitle)
    val closeBtn: TextView = root.requireViewById(R.id.closeBtn)
    val repeatBtn: TextView = root.requireViewById(R.id.repeatBtn)
    val imgCallContainer: View = root.requireViewById(R.id.imgCallContainer)
    val scrollView: ScrollView = root.requireViewById(R.id.scrollView)

    companion object {
        fun bind(view: View) = FragmentSmsCodeBinding(view)
    }
}
