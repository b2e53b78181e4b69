package cn.jpush.android.api;

import java.util.Set;

/**
 * Stand-in for the push service's callback: told the result of setAliasAndTags.
 */
public interface TagAliasCallback {
	void gotResult(int code, String alias, Set<String> tags);
}
