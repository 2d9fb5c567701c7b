// Stand-in for JieLi's OTA library (not served by any registry): what is known of the target device.
// Without the library's device protocol nothing is read from the device, so nothing is known.
package com.jieli.jl_bt_ota.model.response;

public class TargetInfoResponse {
}
