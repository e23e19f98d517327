package com.mimevio.performancemonitorclient;

import com.mimevio.performancemonitorclient.model.Duration;
import com.mimevio.performancemonitorclient.model.KV;
import com.mimevio.performancemonitorclient.model.PerformanceData;
import com.mimevio.performancemonitorclient.model.PerformanceStatistic;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于性能统计的容器
 * 根据时间分类 一分钟内的性能统计会有一个独立的key
 * 
 *
 */
public class PerformanceStatisticContainer 
{
	public static String APP_ID = "";

	/**
	 * A TreeMap keyed by "yyyyMMddHHmm" keeps iteration in time order, which fetchDateKeysUntil
	 * relies on to stop early.
	 */
	private static Map<String, Map<PerformanceStatistic, PerformanceStatistic>> buffer = new TreeMap<String, Map<PerformanceStatistic, PerformanceStatistic>>();
	/**
	 * Makes daemon threads, so that the worker below and the poster's client do not keep the JVM
	 * alive.
	 */
	static final ThreadFactory DAEMON_THREADS = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}
	};
	/**
	 * 单线程池，异步处理统计记录
	 */
	private static ExecutorService executorService = Executors.newFixedThreadPool(1, DAEMON_THREADS);
	private static Logger logger = LoggerFactory.getLogger(PerformanceStatisticContainer.class);
    /**
     * Worked out once at class load; every record carries this address.
     */
    private static String ip=getIp();
	/**
	 * The minute as of the timer's last refresh. add does not key records by it, since it can lag
	 * the clock; a record lands in the bucket of the minute it is processed in.
	 */
	private static volatile String dateKey;
	/**
	 * 全局定时器，每隔一分钟更新running key
	 */
	private static Timer timer;
	static {
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
		dateKey = dateFormat.format(new Date());
		timer = new Timer(true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Refreshed every 60 s, not on minute boundaries, so it can lag the clock by up to
				// a minute.
				dateKey = dateFormat.format(new Date());
			}
		}, 0, 60000);
	}

	/**
	 * 异步添加一条统计记录
	 * @param consumedTime
	 * @param serviceId
	 * @param appId
	 */
	public static void add(final long consumedTime,final String serviceId,final String appId){
	    try{
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try
                    {
                        // Calls the synchronized four-argument overload, which does the actual
                        // buffering.
                        add(consumedTime,serviceId,appId,ip);
                    }
                    catch(Throwable t)
                    {
                        logger.error("addAsync during doing performance statistic faild.",t);
                    }
                }
            });
        }
        catch(Exception e)
        {
            // Submission failures, such as a rejected task, are logged and dropped so the caller
            // never fails.
            logger.error("executorService submit performance static faild.",e);
        }
	}
	
	/**
	 * 添加一条统计的记录 
	 * @param consumedTime 消耗的时间(ms)
	 * @param serviceId 服务id
	 */
	public static void add(long consumedTime,String serviceId){
		add(consumedTime,serviceId,APP_ID);
	}

	/**
	 * 同步添加一条统计记录
	 * @param performanceable
	 * @param serviceId
	 */
	public static void add(Performanceable performanceable,String serviceId){
		add(performanceable,serviceId,APP_ID);
	}
		
	/**
	 * 同步添加一条统计的记录
	 * @param performanceable
	 * @param serviceId
	 * @param appId
	 */
    public static void add(Performanceable performanceable, String serviceId, String appId) {
        long startTime = System.currentTimeMillis();
        // If doBiz throws, nothing is recorded and the exception reaches the caller.
        performanceable.doBiz();
        long consumed = System.currentTimeMillis() - startTime;
        add(consumed, serviceId, appId);
    }

    public static <T> T addWithReturn(PerformanceableAndReturn<T> performanceable, String serviceId) {
        return addWithReturn(performanceable, serviceId, APP_ID);
    }
    
    public static <T> T addWithReturn(PerformanceableAndReturn<T> performanceable, String serviceId, String appId) {
        long startTime = System.currentTimeMillis();
        T obj = performanceable.doBiz();
        long consumed = System.currentTimeMillis() - startTime;
        add(consumed, serviceId, appId);
        return obj;
    }

	/**
	 * 互斥的添加一条统计记录到容器
	 * @param consumedTime 消耗的时间(ms)
	 * @param serviceId 服务id
	 * @param appId 应用id
	 * @param ip 主机地址
	 */
	public static synchronized void add(long consumedTime,String serviceId,String appId,String ip){
		// The current minute, read under the lock: once the poster has fetched a minute, no record
		// is added to it.
		String dateKey = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
		PerformanceStatistic ps = new PerformanceStatistic();
		ps.setAppId(appId);
		ps.setCounter(serviceId);
		ps.setIp(ip);
		ps.setType("url");
		// 已有该分组key
		if(buffer.containsKey(dateKey)){
			// 该key下已有stat对象
			if(buffer.get(dateKey).containsKey(ps)){
				PerformanceStatistic existed = buffer.get(dateKey).get(ps);
				// 计数器+1
				existed.getPerfData().setValue(existed.getPerfData().getValue()+1);
				Duration duration = Duration.parse(consumedTime);
				boolean matched = false;
				for(KV kv:existed.getPerfData().getUrlCounters()){
					// 找到了对于的URL统计项
					if(kv.getK() == duration){
						kv.setV(kv.getV()+1);
						matched = true;
						break;
					}
				}
				if(!matched){
					// 新建URL项
					KV kv = new KV();
					kv.setK(duration);
					kv.setV(1);
					existed.getPerfData().getUrlCounters().add(kv);
				}
			}else{
				// 该key下没有该对象
				buildFirstPerformanceData(ps, dateKey, consumedTime);
				buffer.get(dateKey).put(ps,ps);
			}
		}else{
			// 还没有记录任何key
			buildFirstPerformanceData(ps, dateKey, consumedTime);
			// 第一次生成key
			Map<PerformanceStatistic,PerformanceStatistic> pss = new HashMap<PerformanceStatistic,PerformanceStatistic>();
			pss.put(ps, ps);
			buffer.put(dateKey, pss);
		}
		
	}
	
	/**
	 * 在第一次添加统计记录时需要是
	 * @param ps
	 * @param dateKey
	 * @param consumedTime
	 */
	private static void buildFirstPerformanceData(
			PerformanceStatistic ps,
			String dateKey,
			long consumedTime) {
		PerformanceData pd = new PerformanceData();
		// Splits the key, for example "201511091134" into date "20151109" and time "1134".
		pd.setDate(dateKey.substring(0,8));
		pd.setTime(dateKey.substring(8));
		pd.setValue(1);
		KV kv = new KV();
		kv.setK(Duration.parse(consumedTime));
		kv.setV(1);
		pd.getUrlCounters().add(kv);
		ps.setPerfData(pd);
	}
	
	/**
	 * 获取时间点之前的性能统计数据的key
	 * @param date
	 * @return 性能统计数据的key
	 */
    public static synchronized Set<String> fetchDateKeysUntil(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
        String barrier = dateFormat.format(date);
        Set<String> keys = new HashSet<String>();
        for (String key : buffer.keySet()) {
            // The string order matches time order because the format has fixed width; the loop
            // stops at the first key that is not earlier.
            if (key.compareTo(barrier) < 0) {
                keys.add(key);
            } else {
                break;
            }
        }
        return keys;
    }

	/**
	 * 根据key获取统计记录
	 * @param key
	 * @return 
	 */
	public static synchronized Collection<PerformanceStatistic> fetch(String key){
		if(buffer.containsKey(key)){
			// Hands out the live map's values view; it is safe to use for a minute before the
			// current one, since add does not write to it.
			return buffer.get(key).values();
		}else{
			return new HashSet<PerformanceStatistic>();
		}
	}
	
	/**
	 * 根据key删除统计记录
	 * @param key
	 */
	public static synchronized void remove(String key){
		buffer.remove(key);
	}
	

    private static String getIp() {
        try {
            Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
            while (netInterfaces.hasMoreElements()) {
                NetworkInterface ni = netInterfaces.nextElement();
                // Picks the first site-local IPv4 address on a non-loopback, non-virtual interface
                // that is up; IPv6 addresses contain ':' and are skipped.
                if (!ni.isLoopback() && ni.isUp() && !ni.isVirtual()) {
                    Enumeration<InetAddress> address = ni.getInetAddresses();
                    while (address.hasMoreElements()) {
                        InetAddress addr = address.nextElement();
                        if (!addr.isLoopbackAddress() && addr.isSiteLocalAddress()
                                && addr.getHostAddress().indexOf(":") <= -1) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error("Failed to extract local machine ip. 127.0.0.1 is as the result instead", t);
        }
        // Used when no interface matches or the lookup fails.
        return "127.0.0.1";
    }

}
