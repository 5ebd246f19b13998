/*
 * Names the seven system-information steps, in order.
 */
package talbeza;

enum GetNodeSysInfoPhase
{
	GET_MAC_ADDRESS,
	GET_DEVICE_MODEL,
	GET_PRODUCT_SERIAL,
	GET_USER_DEFINED_TAG,
	GET_RMM_INFO,
	GET_BMC_ADDRESS,
	GET_SYSTEM_GUID
}
