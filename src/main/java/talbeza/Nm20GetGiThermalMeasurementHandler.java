/*
 * Reads a thermal value for a node, first from Node Manager statistics and, when that fails or its
 * status bit 0x40 is clear, from a configured IPMI sensor or the node's thermal measurement
 * capability. phaseIndex records which source was asked: 0 statistics, 1 sensor reading, 2
 * capability measurement. Every path ends with one call to the outer handler carrying a
 * ThermalMeasurementData, a passed-through measurement event or an error.
 */
package talbeza;

import com.intel.dcm.core.PluginLogger;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;
import com.intel.dcm.intf.plugin.helpers.ThermalMeasurementData;
import com.intel.dcm.intf.plugin.helpers.pluginexceptions.PluginOperationFailedException;

import ni.ipmilib.utils.ByteArrayUtil;
import ni.ipmilib.utils.IpmiPayloadResponse;
import ni.nmlib.Nm15Commands;

import nm15plugin.Nm15Config;
import nm15plugin.Nm15HandlerBase;

public class Nm20GetGiThermalMeasurementHandler extends Nm15HandlerBase {

	public Nm20GetGiThermalMeasurementHandler(NodeCommEventHandler info, Nm15Commands commands) {
		super(info, commands);
	}

	public int start() {

		PluginLogger.trace(nm15Commands.getBmcIp() + ": start get gi thermal data");
		phaseIndex = 0;
		nm15Commands.getNodeManagerStatistics(true, (byte)-1, true, this);
		return 0;
	}


	@Override
	public int handleEvent(Object event, Throwable e){
		
		switch (phaseIndex){
		case 0 :
			//Fail to get gi thermal data
			if (e != null)
			{
				// Completion codes 0x80, 0x81 and 0x88 end the request with the error; any other
				// failure falls back to the other sources.
				if(e instanceof PluginOperationFailedException && (((PluginOperationFailedException)e).getOperationFailureCompletionCode() == (byte)0x80 ||
						((PluginOperationFailedException)e).getOperationFailureCompletionCode() == (byte)0x81 ||
						((PluginOperationFailedException)e).getOperationFailureCompletionCode() == (byte)0x88))
				{
					externalEventHandler.handleEvent(null, e);
					return 0;
				}
				else
				{
					//Get IPMI Reading
					if(Nm15Config.thermalSensorNum != -1)
					{
						// A sensor number other than -1 in Nm15Config takes precedence over the
						// capability measurement.
						phaseIndex = 1;
						nm15Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
						return 0;
					}else if (nm15Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL))
					{
						phaseIndex = 2;
						nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.THERMAL, this);
						return 0;
					} 
					else 
					{
						// send back error if node does not support thermal capability
						PluginOperationFailedException ex = new PluginOperationFailedException("Thermal is not supported in the node:" + nm15Commands.getBmcIp());
						externalEventHandler.handleEvent(null, ex);
					}
					
					return 0;
				}
			}
			else
			{
				IpmiPayloadResponse ipmiPayloadRes = (IpmiPayloadResponse)event;
				byte[] data = ipmiPayloadRes.getAddData();
				int offset;
				// The statistics reply must be IANA length L plus 17 bytes.
				if (ipmiPayloadRes.getAddDataLength() != ianaIdBytesLen+17)
				{
					debugPrint(ipmiPayloadRes.toString());
					debugPrint("Additional data result unexpected!");
					PluginOperationFailedException ex = new PluginOperationFailedException("Additional data result unexpected!");

					externalEventHandler.handleEvent(null, ex);
					return 0;
					
				}
				offset = ianaIdBytesLen;
				int current = ByteArrayUtil.int2FromByteArrayLsbFirst(data, offset); offset+=2;
				offset+=2; //min value
				offset+=2; //max value
				offset+=2; //avg value		
				offset+=4; //min timestamp
				offset+=4; //max timestamp
				// The current value is read at L, then the status byte at L+2+2+2+2+4+4 = L+16,
				// after skipping min, max, avg and two timestamps.
				int status = ByteArrayUtil.int1FromByteArray(data, offset);
				
				ThermalMeasurementData nodeData = new ThermalMeasurementData();
	
				// With bit 0x40 clear the statistics value is not used and the same fallback as
				// for a non-fatal error runs.
				if((status&0x40) ==0 )
				{
					if(Nm15Config.thermalSensorNum != -1)
					{
						phaseIndex = 1;
						nm15Commands.getIpmiInstance().getSensorReading(Nm15Config.thermalSensorNum, this);
					} else if (nm15Commands.getIpmiNodeCapabilities().isCapabilitySupported(NodeCapabilityType.THERMAL))
					{
						phaseIndex = 2;
						nm15Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.THERMAL, this);
					} else 
					{
						// send back error if node does not support thermal capability
						PluginOperationFailedException ex = new PluginOperationFailedException("Thermal is not supported in the node:" + nm15Commands.getBmcIp());
						externalEventHandler.handleEvent(null, ex);
					}
					
					return 0;
				}else {
					// Only a current value is available here, so it fills min, max and avg too.
					nodeData.currentValue = current; 
					nodeData.minValue = current;
					nodeData.maxValue = current;
					nodeData.avgValue = current;
					PluginLogger.trace(nm15Commands.getBmcIp() + "end get thermal data");
					externalEventHandler.handleEvent(nodeData, null);
				
					return 0;
				}
			}

		//get gi thermal data from sensor
		case 1:
			// Every path in case 0 returns, so control never falls into this case; the cast below
			// requires the sensor reading event to be an Integer, and that one value fills all
			// four fields.
			if(e != null)
			{
				externalEventHandler.handleEvent(null, e);
					return 0;
			}
			ThermalMeasurementData nodeData = new ThermalMeasurementData();
			nodeData.avgValue = (int)(event);
			nodeData.currentValue=nodeData.avgValue;
			nodeData.maxValue=nodeData.avgValue;
			nodeData.minValue=nodeData.avgValue;
			
			externalEventHandler.handleEvent(nodeData, null);
			break;
		case 2:
			if(e != null)
			{
				externalEventHandler.handleEvent(null, e);
					return 0;
			}
			// The capability measurement is forwarded unchanged, without conversion to
			// ThermalMeasurementData.
			externalEventHandler.handleEvent(event, e);
			break;
		
		}
		
		return 0;
	}
}
