/*
 * Holds the public, mutable settings read by the MessageProvider constructor. name and numWorkers
 * go to the MessageQueue, socket sizes, traffic class and tcpNoDelay go to the channel factory,
 * and watchNetworkInterfaces goes to the SessionManager. The buffer-size fields are instead read
 * through MessageProvider getters on each call, so later changes to them stay visible there.
 */
package com.renrilin.messaging.nio;

import com.renrilin.net.TrafficClass;

public class MessageProviderOptions {
	public String name;
	
    /**
     * Worker count for the provider's MessageQueue.
     */
    public int numWorkers = 1;                  
    
    /**
     * Passed unchanged to the channel factory, as is the receive size below.
     */
    public int socketSendBufferSize = -1;      
    
    public int socketReceiveBufferSize = -1;   
    
    /**
     * True by default, so a default provider installs a DHBlowfishProvider.
     */
    public boolean securityEnabled = true;    
    
    public TrafficClass trafficClass = TrafficClass.NORMAL; 
    
    public boolean tcpNoDelay = false;

	/**
	 * If true, we'll watch our network interfaces for changes.
	 */
	public boolean watchNetworkInterfaces = false;
	
	/**
	 * When true, the provider's isDiscardMessages reports true.
	 */
	public boolean discardMessages = false;
	
    /**
     * Left at 0 unless set; these four have no default.
     */
    public int inboundMessageBufferSize;
	
	public int outboundMessageBufferSize;
	
	public int siteLocalInboundMessageBufferSize;
	
	public int siteLocalOutboundMessageBufferSize;
	

    
  
    
    /**
     * Logged by the MessageProvider constructor.
     */
    public String toString(){
    	StringBuilder b = new StringBuilder();
    	b.append("MessageProviderOptions[");
    	b.append("name = ").append(name);
    	b.append(", numWorkers = ").append(numWorkers);
    	b.append(", socketSendBufferSize = ").append(socketSendBufferSize);
    	b.append(", socketReceiveBufferSize = ").append(socketReceiveBufferSize);
    	b.append(", securityEnabled = ").append(securityEnabled);
    	b.append(", trafficClass = ").append(trafficClass);
    	b.append(", tcpNoDelay = ").append(tcpNoDelay);
    	b.append(", watchNetworkInterfaces = ").append(watchNetworkInterfaces);
    	b.append(", discardMessages = ").append(discardMessages);
    	b.append(", inboundMessageBufferSize = ").append(inboundMessageBufferSize);
    	b.append(", outboundMessageBufferSize = ").append(outboundMessageBufferSize);
    	b.append(", siteLocalInboundMessageBufferSize = ").append(siteLocalInboundMessageBufferSize);
    	b.append(", siteLocalOutboundMessageBufferSize = ").append(siteLocalOutboundMessageBufferSize);
    	b.append("]");
    	return b.toString();
    }
}
