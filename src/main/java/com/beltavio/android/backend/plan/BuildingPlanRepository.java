/*
 * Keeps parsed building plans (Region) in a static cache keyed by resource ID and coordinates
 * their parsing across threads. preLoadXMLPlans submits one parse task per resource to a
 * five-thread pool. getRegion maps a list index to a resource ID, parses it on a new thread that
 * it joins, and then reads the cache. In parseXMLFile, the first thread for a resource registers
 * itself in the thread map and parses, while later threads raise that thread's priority and join
 * it. getBuildingResourceList has to run before getRegion because it fills the index-to-resource
 * map.
 */
package com.beltavio.android.backend.plan;

import at.ixdavan.bauinf.io.IPSParser;
import at.ixdavan.bauinf.model.ips.Region;

import com.beltavio.android.backend.utils.AndroidTaskProvider;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BuildingPlanRepository {
    /**
     * Its only use is as the lock guarding the region map and the thread map.
     */
    private static BuildingPlanRepository mPlanRepository = new BuildingPlanRepository();

    /**
     * Fixed at five threads; further preload tasks wait in the pool's queue until a thread frees
     * up.
     */
    private static ExecutorService planParserThreadPool = Executors.newFixedThreadPool(5);

    /**
     * Written only by getBuildingResourceList; index i maps to the i-th resource ID.
     */
    private static Map<Integer,Integer> mIdxToResIdMap             = new HashMap<Integer, Integer>();
    private static Map<Integer,Region> mResIdToRegionMap            = new HashMap<Integer, Region>();
    /**
     * An entry exists while a thread owns the parse of that resource; parsePlan removes it after a
     * successful parse or when it finds the plan already cached.
     */
    private static Map<Integer,Thread> mResIdToThreadMap            = new HashMap<Integer, Thread>();

    private BuildingPlanRepository() {
    }

    public static String[] getBuildingResourceList() {
        Integer[] aResIdList = getAvailableBuildingsResIDList();
        String[] aResNameList = new String[aResIdList.length];

        for (int i=0; i<aResIdList.length; i++) {
            aResNameList[i] = AndroidTaskProvider.getActivityContext().getResources().getResourceEntryName(aResIdList[i]);
            // Records the position-to-ID pair so getRegion can later translate a chosen index.
            mIdxToResIdMap.put(i, aResIdList[i]);
        }

        return aResNameList;
    }

    public static void preLoadXMLPlans() {
        Integer[] resIDList = getAvailableBuildingsResIDList();

        for (final int resID : resIDList) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    parseXMLFile(resID);
                }
            };
            planParserThreadPool.execute(task);
        }
    }

    protected static void parseXMLFile(Integer resID) {

        Thread currThread;

        // A null ID, such as an index getRegion could not map, returns without parsing.
        if (resID == null) {
            return;
        }

        {

            // The check and put are made under the repository lock, so only one thread registers
            // and parses a plan at a time.
            synchronized (mPlanRepository) {
                currThread = mResIdToThreadMap.get(resID);
                if (currThread == null) {
                    mResIdToThreadMap.put(resID, Thread.currentThread());
                }
            }
            if (currThread != null) {
                // The priority of the registered thread is raised even when that thread is the
                // current one.
                currThread.setPriority(Thread.MAX_PRIORITY);

                // If the registered thread is the current thread, control falls through to the
                // parse below.
                if (currThread != Thread.currentThread()) {
                    // another thread is already parsing this plan, wait for it instead
                    try {
                        AndroidTaskProvider.informUserShort(createThreadMsg("Waiting for preLoading Thread (ID " + currThread.getId() + ") to complete"));
                        currThread.join();
                        AndroidTaskProvider.informUserShort(createThreadMsg("preLoading Thread (ID " + currThread.getId() + ") completed"));
                    } catch (InterruptedException e) {
                        AndroidTaskProvider.informUserShort(createThreadMsg("Waiting for preLoading Thread (ID " + currThread.getId() + ") interrupted"));
                    }
                    // After the join, or after an interruption, the method returns without
                    // parsing; callers read the cache themselves.
                    return;
                }
            }

        }

        // Reached by the thread that registered itself, which then parses at maximum priority.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        parsePlan(resID);
    }

    private static String createThreadMsg(String msg) {
        return "ThreadID " + Thread.currentThread().getId() + ": " + msg + "\n";
    }


    public static Region getRegion(Integer Idx) {

        final Integer resID = mIdxToResIdMap.get(Idx);

        // The new thread is joined at once, so the caller blocks until parseXMLFile finishes,
        // including any wait on another thread that owns the parse.
        Thread parserThread = new Thread() {
            public void run() {
                parseXMLFile(resID);
            }
        };
        parserThread.start();

        try {
            parserThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Read under the lock; this gives null if no ID was mapped or parsing failed.
        synchronized (mPlanRepository) {
            return  mResIdToRegionMap.get(resID);
        }

    }


    private static void parsePlan(Integer resID) {

        // A plan already in the cache skips parsing and clears the thread entry, so later requests
        // don't join this thread.
        synchronized (mPlanRepository) {
            if (mResIdToRegionMap.containsKey(resID)) {
                AndroidTaskProvider.informUserShort(createThreadMsg("Plan " + AndroidTaskProvider.getResourceName(resID) + " already preloaded."));
                mResIdToThreadMap.remove(resID);
                return;
            }
        }


        InputStream resStrm;
        Region aParsedRegion;

        try {
            resStrm = AndroidTaskProvider.getResourceStream(resID);
            AndroidTaskProvider.informUserShort(createThreadMsg("Now parsing Plan " + AndroidTaskProvider.getResourceName(resID)));
            aParsedRegion = IPSParser.parseFile(resStrm, null);

            synchronized (mPlanRepository) {
                mResIdToThreadMap.remove(resID);
                // The cache is checked again under the lock because parsing ran outside it; if
                // another thread stored this plan meanwhile, its Region is kept.
                if (mResIdToRegionMap.containsKey(resID)) return;
                mResIdToRegionMap.put(resID,aParsedRegion);
                AndroidTaskProvider.informUserShort(createThreadMsg("Plan " + AndroidTaskProvider.getResourceName(resID) + " parsed"));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private static Integer[] getAvailableBuildingsResIDList() {
        return null;
    }

}
