package com.adventnet.me.itom.framework.concurrent;

/**
 * A named thread of the framework; a daemon so that it does not hold the server up at shut-down.
 */
public class ITOMThread extends Thread
{
    public ITOMThread()
    {
        super();
        setDaemon(true);
    }

    public ITOMThread(String name)
    {
        super(name);
        setDaemon(true);
    }

    public ITOMThread(Runnable target, String name)
    {
        super(target, name);
        setDaemon(true);
    }

    /** Product id -> the product context the thread applies to. */
    private final java.util.Map<Integer, Integer> applicableProducts = new java.util.HashMap<Integer, Integer>();

    /** Marks the thread as applicable to the product in the given context. */
    public void addApplicableProduct(Integer productId, Integer context)
    {
        applicableProducts.put(productId, context);
    }

    public java.util.Map<Integer, Integer> getApplicableProducts()
    {
        return applicableProducts;
    }
}
