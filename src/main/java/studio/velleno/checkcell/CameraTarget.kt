/*
 * Groups candidate logical ids, an optional physical id, a facing label and an optional focalMm.
 */
package studio.velleno.checkcell

data class CameraTarget(
    val logicalIds: List<String>,
    val physicalId: String?,
    val facing: String,
    val focalMm: Float?,
)
