package com.calmevel.morespace.adapter3;

import com.calmevel.morespace.util.StringPairLogger;

import java.util.List;

public class MoreTypeHelper {

    /**
     * 检查集合的所有元素在对应的 {@link MoreAdapter} 中是否已注册
     *
     * @param adapter {@link MoreAdapter}
     * @param list    {@link List}, 可以是任何 List<T>集合类型
     */
    public static void notifyItems(MoreAdapter adapter, List<?> list) {

        // An empty list is only logged, not rejected.
        if (list.size() == 0) {
            // 传入的 List 为空
            StringPairLogger.logError("MoreType：", "Your Items/List is empty.");
        }

        List<?> items = list;
        for (int index = 0; index < items.size(); index++) {
            Object o = items.get(index);
            Class<?> clazz = adapter.resolveClass(o);
            // Called for its throw: an unregistered item fails here instead of during layout.
            adapter.getTypeId(clazz);
        }
    }
}
