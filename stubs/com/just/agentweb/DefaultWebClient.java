// Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb): the real library is not served
// here; only the open-other-page option the callers pass (it has no effect here).
package com.just.agentweb;

public class DefaultWebClient {
    public enum OpenOtherPageWays { ASK }
}
