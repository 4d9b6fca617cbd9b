/*
 * Builds the Google Pay readiness request for card payments on Visa and Mastercard, and pulls the
 * payment token string out of returned payment data JSON.
 */
package utils

import org.json.JSONArray
import org.json.JSONObject

object PaymentRequestBuilder {

    fun isReadyToPayRequest(): JSONObject? = JSONObject()
        .put("apiVersion", 2)
        .put("apiVersionMinor", 0)
        .put("allowedPaymentMethods", JSONArray().put(JSONObject()
            .put("type", "CARD")
            .put("parameters", JSONObject()
                .put("allowedAuthMethods", JSONArray().put("PAN_ONLY").put("CRYPTOGRAM_3DS"))
                .put("allowedCardNetworks", JSONArray().put("VISA").put("MASTERCARD")))))
}

object PaymentDataConverter {

    /**
     * Throws JSONException when the text is not JSON or lacks
     * paymentMethodData.tokenizationData.token.
     */
    fun convert(paymentData: String): String =
        JSONObject(paymentData).getJSONObject("paymentMethodData").getJSONObject("tokenizationData").getString("token")
}
