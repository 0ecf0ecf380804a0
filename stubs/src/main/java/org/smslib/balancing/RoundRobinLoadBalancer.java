// Stand-in for SMSLib's round-robin gateway balancer (org.smslib.balancing.RoundRobinLoadBalancer).
package org.smslib.balancing;

public class RoundRobinLoadBalancer
{
}
