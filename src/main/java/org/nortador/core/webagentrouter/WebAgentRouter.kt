package org.nortador.core.webagentrouter

import org.nortador.agent.Agent

/** Handed in by the library's caller, which has the web agents. */
interface WebAgentRouter : Agent
