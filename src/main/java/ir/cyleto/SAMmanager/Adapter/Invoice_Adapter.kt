/*
 * Shows invoices as invoice_item rows in a RecyclerView. Each row holds the date as Persian day,
 * month name and year, the code, the price with its currency unit and a description.
 * onBindViewHolder passes each invoice to FactorHolder.bindItems, which fills the text views and
 * sets the row's tap handler. The tap stores the invoice in the shared selectedInvoice and opens
 * Invoice_detail_Activity.
 */
package ir.cyleto.SAMmanager.Adapter

import android.content.Intent
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.cyleto.SAMmanager.inflate
import ir.cyleto.SAMmanager.Invoice_detail_Activity
import ir.cyleto.SAMmanager.R
import ir.cyleto.SAMmanager.models.selectedInvoice
import ir.cyleto.SAMmanager.models.Invoice

class Invoice_Adapter(private val invoices: ArrayList<Invoice>) : RecyclerView.Adapter<Invoice_Adapter.FactorHolder>() {


    override fun onBindViewHolder(holder: FactorHolder, position: Int) {
        val invoice = invoices[position]
        holder.bindItems(invoice)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Invoice_Adapter.FactorHolder {
        val view = parent.inflate(R.layout.invoice_item, false)
        return FactorHolder(view)
    }

    override fun getItemCount(): Int = invoices.size


    class FactorHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {

        private var view: View = v

        init {
            // This listener only logs. bindItems puts a new listener on the same root view, so
            // once a row is bound, a tap opens the invoice detail instead.
            v.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            Log.d("RecycleView", "CLICK")
        }

        companion object {
            private val Grad = "GRAD"
        }


        fun bindItems( invoice: Invoice) {


            val tv_date = view.findViewById(R.id.ii_Date) as TextView
            // invoiceDate is already a PersianDate, so unlike the other adapters no string parsing
            // happens here. The parts are joined with single spaces.
            tv_date.setText("${invoice.invoiceDate.shDay} ${invoice.invoiceDate.monthName()} ${invoice.invoiceDate.shYear}")

            val tv_code= view.findViewById(R.id.ii_code) as TextView
            // The code follows the invoiceCode label with no separator added, while the price
            // below gets spaces around it.
            tv_code.setText(view.context.getString(R.string.invoiceCode)+invoice.code)

            val tv_price= view.findViewById(R.id.ii_Price) as TextView
            tv_price.setText(view.context.getString(R.string.price)+" "+invoice.price+" "+view.context.getString(R.string.mony_unit))

            val tv_descripte= view.findViewById(R.id.ii_descripte) as TextView
            tv_descripte.setText("بابت : "+invoice.descripte)

            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The intent carries no extras. The invoice is recorded with
                    // selectedInvoice before the activity starts.
                    selectedInvoice = invoice
                    view.context.startActivity(Intent(view.context , Invoice_detail_Activity::class.java))

                }
            })
        }

    }
}
