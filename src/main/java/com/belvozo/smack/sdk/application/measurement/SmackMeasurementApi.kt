/*
 * Implements MeasurementApi by sending each getter to one shared MeasurementController with a
 * fixed data point. Every value therefore comes from the retrying, scaled and rounded read.
 */
package com.belvozo.smack.sdk.application.measurement

import com.belvozo.smack.sdk.application.measurement.datapoint.MeasurementDataPoint
import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.mailbox.SmackMailboxApi
import com.belvozo.smack.sdk.smack.SmackClient
import kotlin.math.roundToInt

class SmackMeasurementApi(
    private val smackClient: SmackClient,
    private val mailboxApi: MailboxApi = SmackMailboxApi(smackClient),
) : MeasurementApi {
    /**
     * Built once from the same mailboxApi, which defaults to one backed by the given client.
     */
    private val measurementController = MeasurementController(mailboxApi)

    override suspend fun getTemperature(mailbox: SmackMailbox): Float =
        measurementController.readScaledMeasurementDataPointRetrying(mailbox, MeasurementDataPoint.TEMPERATURE)

    override suspend fun getHumidity(mailbox: SmackMailbox): Float =
        measurementController.readScaledMeasurementDataPointRetrying(mailbox, MeasurementDataPoint.HUMIDITY)

    override suspend fun getPressure(mailbox: SmackMailbox): Float =
        measurementController.readScaledMeasurementDataPointRetrying(mailbox, MeasurementDataPoint.PRESSURE)

    /**
     * The reserved value is read as a float first, then roundToInt rounds ties upward. For
     * example, 2.5 gives 3.
     */
    override suspend fun getReserved(mailbox: SmackMailbox): Int =
        measurementController.readScaledMeasurementDataPointRetrying(mailbox, MeasurementDataPoint.RESERVED).roundToInt()
}
