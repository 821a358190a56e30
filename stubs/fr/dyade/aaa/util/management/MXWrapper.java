/*
 * Plain stand-in for the AgentServer host API, written from the project's calls.
 */
package fr.dyade.aaa.util.management;

import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Registers MBeans in the platform MBean server, named domain:props.
 */
public class MXWrapper {
  public static void registerMBean(Object bean, String domain, String props) throws Exception {
    ManagementFactory.getPlatformMBeanServer().registerMBean(bean, new ObjectName(domain + ':' + props));
  }

  public static void unregisterMBean(String domain, String props) throws Exception {
    ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName(domain + ':' + props));
  }
}
