/*
 * Data holder for one person entry: its id, a default flag and the stand, walk, run and standSign
 * strings, with accessors that do no checks.
 */
package cn.evvinix.run.app.living.model;

public class Person {
    private int deFault;
    private int personID;
    private String run;
    private String stand;
    private String standSign;
    private String walk;

    public int getDeFault() {
        return deFault;
    }

    public int getPersonID() {
        return personID;
    }

    public String getRun() {
        return run;
    }

    public String getStand() {
        return stand;
    }

    public String getStandSign() {
        return standSign;
    }

    public String getWalk() {
        return walk;
    }

    public void setDeFault(int deFault) {
        this.deFault = deFault;
    }

    public void setPersonID(int personID) {
        this.personID = personID;
    }

    public void setRun(String run) {
        this.run = run;
    }

    public void setStand(String stand) {
        this.stand = stand;
    }

    public void setStandSign(String standSign) {
        this.standSign = standSign;
    }

    public void setWalk(String walk) {
        this.walk = walk;
    }

    @Override
    public String toString() {
        // personID is an int but uses %s, which prints its plain decimal value; deFault is printed
        // under the key "default".
        return String.format("{personID|%s, stand|%s, walk|%s, run|%s, standSign|%s, default|%d}",
            personID, stand, walk, run, standSign, deFault);
    }
}
