/*
 * Read-only model that Gson fills from both sweepstakes endpoints; every field, including counts
 * and times, stays a raw string for callers to parse.
 */
package com.sellezo.getnim.api.model;

public class Sweepstakes {

    /**
     * Gson maps by field name here with no annotations, so each name must match its JSON key; a
     * renamed field silently stays null.
     */
    private String
        tickets,
        prize,
        ticket_timestamp,
        ticket_time,
        drawing_timestamp,
        drawing_time,
        drawing_start;

    public String getTickets() {
        return tickets;
    }

    public String getPrize() {
        return prize;
    }

    public String getTicketTimestamp() {
        return ticket_timestamp;
    }

    public String getTicketTime() {
        return ticket_time;
    }

    public String getDrawingTimestamp() {
        return drawing_timestamp;
    }

    public String getDrawingTime() {
        return drawing_time;
    }

    public String getDrawingStart() {
        return drawing_start;
    }
}
