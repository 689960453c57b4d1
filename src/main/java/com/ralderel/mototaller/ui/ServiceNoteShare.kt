/*
 * Builds a service note for a work order as a WhatsApp text plus a PDF, then passes both to a
 * share helper. The order is reloaded from the repository first, and the parts and services are
 * fetched fresh. Customer, brand and model come from Compose state lists that the caller already
 * holds. The busy flag `sharingNote` is cleared on every exit path.
 */
package com.ralderel.mototaller.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralderel.mototaller.data.BrandEntity
import com.ralderel.mototaller.data.CustomerEntity
import com.ralderel.mototaller.data.ModelEntity
import com.ralderel.mototaller.data.MotorcycleEntity
import com.ralderel.mototaller.data.ReceptionEntity
import com.ralderel.mototaller.data.WorkOrderEntity
import com.ralderel.mototaller.util.PdfGenerator
import com.ralderel.mototaller.util.ShareUtils

/**
 * Suspends because of the repository calls. Each state holder is read once, as a snapshot, during
 * the call.
 */
suspend fun shareServiceNote(
    vm: WorkshopViewModel,
    o: WorkOrderEntity,
    r: ReceptionEntity?,
    context: Context,
    bike: MutableState<MotorcycleEntity?>,
    customers: State<List<CustomerEntity>>,
    brands: State<List<BrandEntity>>,
    models: State<List<ModelEntity>>,
    paymentMethod: MutableState<String>,
    actionNotice: MutableState<String>,
    sharingNote: MutableState<Boolean>
) {
    try {
        // Reloads the order so that folio, discount and payment method match stored data. If the
        // lookup returns null, the passed-in order is used instead.
        val freshOrder = vm.repo.order(o.id) ?: o
        // With no reception, nothing is built or shared and no notice is set. The finally block
        // still clears the flag.
        r?.let { reception ->
            val motorcycle = bike.value
            val customer = customers.value.find { it.id == reception.customerId }
            val brand = brands.value.find { it.id == motorcycle?.brandId }
            val model = models.value.find { it.id == motorcycle?.modelId }
            val settings = vm.repo.settingsOnce()
            // Fetched by `o.id`, which is the same id used to reload `freshOrder`, so totals and
            // PDF share one order.
            val parts = vm.repo.orderParts(o.id)
            val services = vm.repo.orderServices(o.id)

            val partsTotal = parts.sumOf { it.quantity * it.salePrice }
            val laborTotal = services.sumOf { it.price }
            // Example: parts 2 × 150 = 300, labor 200, discount 600 gives -100, which is clamped
            // to 0.
            val total = (partsTotal + laborTotal - freshOrder.discount).coerceAtLeast(0.0)

            val brandName = brand?.name.orEmpty()
            val modelName = model?.name.orEmpty()
            val plate = motorcycle?.plate.orEmpty()
            // Blank parts are dropped before joining. For example, "Brand", "" and "X1" give
            // "Brand · X1".
            val motorcycleText = listOf(brandName, modelName, plate)
                .filter { it.isNotBlank() }
                .joinToString(" · ")

            // The stored payment method wins. The UI selection is used only when the stored value
            // is blank.
            val effectivePaymentMethod = freshOrder.paymentMethod.ifBlank { paymentMethod.value }
            // Known codes map to display labels. Any other value, including blank, is shown
            // unchanged.
            val paymentLabel = when (effectivePaymentMethod) {
                "TRANSFERENCIA" -> "Transferencia"
                "EFECTIVO" -> "Efectivo"
                "TARJETA" -> "Tarjeta"
                "OTRO" -> "Otro"
                else -> effectivePaymentMethod
            }

            // `trim` strips the newline left by the final `appendLine`.
            val whatsappMessage = buildString {
                appendLine("*${settings.workshopName}*")
                appendLine("Nota de servicio ${freshOrder.folio}")
                appendLine("")
                // The customer line is omitted when there is no customer or the name is blank.
                customer?.name?.takeIf { it.isNotBlank() }?.let { appendLine("Cliente: $it") }
                if (motorcycleText.isNotBlank()) appendLine("Moto: $motorcycleText")
                appendLine("")
                if (parts.isNotEmpty()) {
                    appendLine("*REFACCIONES*")
                    parts.forEach {
                        appendLine("• ${it.quantity} x ${it.description} — ${money.format(it.quantity * it.salePrice)}")
                    }
                    appendLine("Subtotal refacciones: ${money.format(partsTotal)}")
                    appendLine("")
                }
                if (services.isNotEmpty()) {
                    appendLine("*MANO DE OBRA / SERVICIOS*")
                    services.forEach {
                        appendLine("• ${it.description} — ${money.format(it.price)}")
                    }
                    appendLine("Subtotal mano de obra: ${money.format(laborTotal)}")
                    appendLine("")
                }
                if (freshOrder.discount > 0) appendLine("Descuento: -${money.format(freshOrder.discount)}")
                appendLine("*TOTAL: ${money.format(total)}*")
                appendLine("Método de pago: $paymentLabel")
                appendLine("")
                appendLine("Adjuntamos la nota detallada en PDF para su comprobante.")
                settings.deliveryMessage.takeIf { it.isNotBlank() }?.let { appendLine(it) }
            }.trim()

            val file = PdfGenerator.delivery(
                context,
                settings,
                freshOrder,
                reception,
                customer,
                motorcycle,
                brandName,
                modelName,
                parts,
                services
            )
            // Falls back to the phone when the WhatsApp number is blank
            val recipient = customer?.let { c -> c.whatsapp.ifBlank { c.phone } }
            // Without a customer, the recipient is an empty string.
            ShareUtils.sharePdf(context, file, whatsappMessage, recipient.orEmpty())
            actionNotice.value = "Nota profesional generada y lista para enviar por WhatsApp."
        }
    } finally {
        // Runs even when generation or sharing throws. There is no catch, so the exception still
        // reaches the caller.
        sharingNote.value = false
    }
}
