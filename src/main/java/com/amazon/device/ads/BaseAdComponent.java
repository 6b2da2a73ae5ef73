/*
 * Empty abstract base that adds nothing to the l_2 interface it implements.
 */
package com.amazon.device.ads;

abstract class BaseAdComponent implements l_2 {

}
