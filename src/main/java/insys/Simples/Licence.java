/*
 * Licence levels as ordered byte values, so Parser can test LicType >= LIC_STD.
 */
package insys.Simples;

interface Licence
{
    byte LIC_FREE = 0x00;
    byte LIC_ADVERT = 0x01;
    byte LIC_STD = 0x02;
    byte LIC_PRO = 0x03;

}
