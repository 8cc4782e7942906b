package com.gardevo.eva.events;

import com.gardevo.eva.network.model.response.user.NetVisitor;

public class Event$VisitorResponse {
        /**
         * Visitor kept by reference; the parameter is named user but fills visitor.
         */
        public NetVisitor visitor;

        public Event$VisitorResponse(NetVisitor user) {
            this.visitor = user;
        }
    }
