/*
 * Builds a list of health entries for a node from two asynchronous queries: first the
 * per-component health measurement, then the getRMMSystemHealth bytes. Component entries are
 * copied as they arrive, and a SYSTEM entry is inferred from them, set to ERROR if any component
 * reports ERROR. The second reply adds a SYSTEM entry of its own or falls back to the inferred
 * one; a failure there still reports the gathered list with no error.
 */
package talbeza;

import com.intel.dcm.intf.plugin.helpers.Component;
import com.intel.dcm.intf.plugin.helpers.ComponentFaultHelper.HEALTHSTATUS;
import com.intel.dcm.intf.plugin.helpers.EntityHealthData;
import com.intel.dcm.intf.plugin.helpers.NodeCapabilityType;
import com.intel.dcm.intf.plugin.helpers.NodeCommEventHandler;

import java.util.ArrayList;

import ni.nmlib.Nm20Commands;

import nm15plugin.Nm15HandlerBase;

public class Nm20GetHealthDataHandler extends Nm15HandlerBase{

	private ArrayList<EntityHealthData> entityHealthDatas = new ArrayList<EntityHealthData>();
	private Nm20Commands nm20Commands;
	/**
	 * Stays null when the component array is empty, so no inferred entry is added later.
	 */
	private EntityHealthData inferredHealth = null;

	public Nm20GetHealthDataHandler(NodeCommEventHandler info, Nm20Commands commands) {
		super(info, commands);
		nm20Commands = commands;
	}

	public int start() {
		phaseIndex = 0;
		nm20Commands.getIpmiInstance().getMeasurement(NodeCapabilityType.MONITORING_HEALTH_CAPABILITY, this);
		return 0;
	}

	@Override
	public int handleEvent(Object event, Throwable e) {
		switch (phaseIndex) {
		case 0:
			if(e != null)
			{
				// A failed first query reports null and skips the system health query.
				externalEventHandler.handleEvent(null, e);
					return 0;
			}
			EntityHealthData[] componentHealth = (EntityHealthData[])event;
			if(componentHealth.length > 0) {
				inferredHealth = new EntityHealthData(Component.SYSTEM.name(),
						HEALTHSTATUS.NORMAL.name(), "OK");
				for(EntityHealthData data: componentHealth) {
					entityHealthDatas.add(data);
					if(data.getStatus().equals(HEALTHSTATUS.ERROR.name())) {
						inferredHealth.setStatus(HEALTHSTATUS.ERROR.name());
						inferredHealth.setDesc("Not OK");
					}
				}
			}
			phaseIndex = 1;
			nm20Commands.getIpmiInstance().getRMMSystemHealth(this);
			break;

		case 1:
			if(e != null)
			{
				if(inferredHealth != null) {
					entityHealthDatas.add(inferredHealth);
				}
				externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
					return 0;
			}
			byte[] data = (byte[])event;
			// Only a reply of at least two bytes whose first byte is 0x00 is decoded; anything
			// else falls back to the inferred entry.
			if(data.length > 1 && data[0] == 0x00)
			{
				//healthCode 0 corresponds to normal, 1 for warning and 2 for critical
				byte healthStatus = (byte)(data[1] & 0x0C);
				if(entityHealthDatas == null)
					entityHealthDatas = new ArrayList<EntityHealthData>();

				// The masked codes sit two bits up, so warning and critical both become ERROR; for
				// example data[1] = 0x05 masks to 0x04, giving ERROR, while 0x0C uses the inferred
				// entry.
				switch(healthStatus) {

				case 0x00:
					entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(), 
							HEALTHSTATUS.NORMAL.name(), HEALTHSTATUS.NORMAL.name()));
					break;
				case 4:
				case 8:
					entityHealthDatas.add(new EntityHealthData(Component.SYSTEM.name(),
							HEALTHSTATUS.ERROR.name(), HEALTHSTATUS.ERROR.name()));
					break;
				case 0x0C:
					if(inferredHealth != null) {
						entityHealthDatas.add(inferredHealth);
					}
					break;
				}
			} else if(inferredHealth != null) {
				entityHealthDatas.add(inferredHealth);
			}
			externalEventHandler.handleEvent(entityHealthDatas.toArray(new EntityHealthData[0]), null);
			break;
		}
		return 0;
	}
}
