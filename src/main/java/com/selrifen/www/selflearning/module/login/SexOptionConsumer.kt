/*
 * Reacts to any event by opening a list dialog with two sex options, preselecting the item's
 * current text. On a pick, the chosen label goes to the item and a code goes to the activity's
 * user.
 */
package com.selrifen.www.selflearning.module.login

import android.os.Bundle
import com.selrifen.www.selflearning.R
import com.selrifen.www.selflearning.module.fragment.ListDialogFragment
import com.selrifen.www.selflearning.view.ItemView
import io.reactivex.functions.Consumer

class SexOptionConsumer(private val activity: InitActivity) : Consumer<Any?> {

    override fun accept(t: Any?) {
        val sexDialog = ListDialogFragment()
        val sexArray = arrayListOf("男","女")
        val bundle = Bundle()
        bundle.putString("title", "性别")
        bundle.putString("select", activity.findViewById<ItemView>(R.id.item_view_init_sex).content.toString())
        bundle.putStringArrayList("list", sexArray)
        sexDialog.arguments = bundle
        sexDialog.setOnSelectedListener { position ->
            activity.findViewById<ItemView>(R.id.item_view_init_sex).content = sexArray[position]
            // Position 0, the first label, maps to "male" and any other position to "female"; the
            // update is skipped when activity.user is null.
            activity.user?.sex = if(position == 0) "male" else "female"
        }
        sexDialog.show(activity.supportFragmentManager, "dialog")
    }
}
